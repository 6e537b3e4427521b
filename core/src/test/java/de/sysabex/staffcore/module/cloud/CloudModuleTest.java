/*
 * Runs the cloud module against a StandInCloud web service that is created for each test with port
 * 0, the link code "LINK42" and a discarded log, and closed after it. Most tests link through the
 * console command. Then runTimers drives heartbeats, outbox flushes and command polls. The tests
 * then read back what the service received: heartbeats, event payloads, command results, links,
 * replays and uploads. Commands are pushed into the service with queue(). Results are read through
 * result() and await(), which poll for up to 10 s because a realtime push can start a poll on
 * another thread.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.staff.CloudAttachments;
import de.sysabex.staffcore.core.util.Ulid;
import de.sysabex.staffcore.module.maintenance.MaintenanceService;
import de.sysabex.staffcore.stub.cloud.StandInCloud;
import de.sysabex.staffcore.testing.ModuleTest;
import de.sysabex.staffcore.testing.TestPlayer;
import de.sysabex.staffcore.testing.TestSender;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The cloud module against the stand-in web service (stubs/cloud) on 127.0.0.1. */
class CloudModuleTest extends ModuleTest {
    private StandInCloud cloud;

    @BeforeEach
    void startCloud() throws Exception {
        // Port 0 is passed so each test gets its own instance; "LINK42" is the only code the link
        // commands below accept.
        this.cloud = new StandInCloud(0, "LINK42", new PrintStream(OutputStream.nullOutputStream()));
    }

    @AfterEach
    void stopCloud() throws Exception {
        this.cloud.close();
    }

    @Test
    void linkStatusAndUnlink() throws Exception {
        // Only the api-url is configured, so the module starts unlinked; an unknown code is
        // refused before the valid one links.
        start("cloud", "api-url: " + this.cloud.apiUrl());
        assertTrue(run(this.console, "staffcore cloud").contains("not linked"));
        assertTrue(run(this.console, "staffcore cloud link NOPE").contains("invalid or expired"));
        assertTrue(run(this.console, "staffcore cloud link LINK42")
                .contains("Linked with StaffCore Cloud as Server 1 (team Stand-in team)."));
        final String status = run(this.console, "staffcore cloud status");
        assertTrue(status.contains("State: connected") && status.contains("Queued events: 0"), status);

        assertTrue(run(this.console, "staffcore cloud unlink").contains("no longer linked"));
        // Unlinking deletes the stored credentials under the data directory, which is why the next
        // status reads not linked.
        assertFalse(Files.exists(this.data.resolve("data/cloud/credentials.json")));
        assertTrue(run(this.console, "staffcore cloud").contains("not linked"));
    }

    @Test
    void heartbeatsReportTheServerAndRoleNodesAreChecked() throws Exception {
        // The role nodes to check are set in the service before linking, so they are in place for
        // the first exchange.
        this.cloud.input("role-sync {\"nodes\":[\"group.admin\"]}");
        link();
        final TestPlayer alice = this.platform.join("Alice", "10.0.0.1", "group.admin");
        // One timer pass sends the heartbeat; numbers arrive as Long, hence 1L for the single
        // online player.
        this.platform.runTimers();

        final Map<String, Object> heartbeat = this.cloud.heartbeats().get(0);
        assertEquals(1L, heartbeat.get("online_players"));
        assertTrue(((List<?>) heartbeat.get("modules")).contains("cloud"));
        // A 64-digit lowercase hex value is the length of a SHA-256 hex digest.
        assertTrue(String.valueOf(heartbeat.get("lang_catalog_hash")).matches("[0-9a-f]{64}"));
        // Alice is checked by the heartbeat, Bob when he joins, each once while nothing changes.
        this.platform.join("Bob", "10.0.0.2");
        this.platform.runTimers();
        // Exactly two role_sync.player payloads, in order: the heartbeat checks the admin player
        // (true), the join checks the other (false), and the second timer pass sends nothing new
        // for either.
        assertEquals(List.of(Map.of("group.admin", true), Map.of("group.admin", false)),
                payloads("role_sync.player").stream().map(p -> p.get("nodes")).collect(Collectors.toList()));
        assertEquals(alice.uniqueId().toString(), payloads("role_sync.player").get(0).get("uuid"));
    }

    @Test
    void eventsReachTheServiceWithIpsHashed() throws Exception {
        final CloudConnection connection = link();
        this.platform.join("Alice", "10.0.0.7");
        // The conversation id is typed in lower case and echoed in upper case.
        assertTrue(run(this.console, "livechat reply #ab12 Hello there").contains("Reply to #AB12 queued"));
        final String replay = Ulid.next();
        this.platform.runtime.service(CloudAttachments.class).orElseThrow()
                .uploadReplay(replay, "{}".getBytes(StandardCharsets.UTF_8));
        this.platform.runTimers();

        final Map<String, Object> login = payloads("player.login").get(0);
        assertFalse(login.containsKey("ip"));
        assertEquals(AgentSigner.hmacHex(this.cloud.ipHashKey(connection.credentials().serverId), "10.0.0.7"),
                login.get("ip_hash"));
        assertEquals("Hello there", payloads("livechat.reply").get(0).get("body"));
        assertEquals(List.of(replay), this.cloud.replays());
        // An empty sc_outbox shows every queued event was accepted and removed after delivery.
        assertEquals(0, count("SELECT COUNT(*) FROM sc_outbox"));
    }

    @Test
    void remoteCommandsRunAndReportTheirResults() throws Exception {
        // The web console is on with only "say" allowed, so "op Bob" below fails with
        // command_not_allowed.
        link("web-console:\n  enabled: true\n  allowed-commands: [say]");
        final TestPlayer staff = this.platform.join("Staff", "10.0.0.1", "staffcore.livechat", "staffcore.staffchat");
        final TestPlayer alice = this.platform.join("Alice", "10.0.0.2");
        final TestPlayer bob = this.platform.join("Bob", "10.0.0.3");
        // A report is filed first so that report.update in the second batch has a real public id.
        run(alice, "report Bob Hacking");
        final String report = this.sql.query("SELECT public_id FROM sc_reports", rs -> rs.getString(1)).get(0);
        final String ban = queue("punishment.apply", "{\"type\":\"ban\",\"target_uuid\":\"" + bob.uniqueId()
                + "\",\"target_name\":\"Bob\",\"reason\":\"Cheating\",\"duration\":\"1d\"}");
        final String ticket = queue("ticket.create", "{\"uuid\":\"" + alice.uniqueId()
                + "\",\"name\":\"Alice\",\"category\":\"Bug\",\"body\":\"Lag\"}");
        final String check = queue("permissions.check", "{\"uuids\":[\"" + staff.uniqueId()
                + "\"],\"nodes\":[\"staffcore.livechat\",\"other\"]}");
        final String say = queue("console.execute", "{\"command\":\"/say hi\"}");
        final String op = queue("console.execute", "{\"command\":\"op Bob\"}");
        final String chat = queue("livechat.message", "{\"conversation\":\"AB12\",\"body\":\"Hello?\",\"visitor\":\"Guest\"}");
        final String staffchat = queue("staffchat.message", "{\"id\":\"m1\",\"channel\":\"staff\",\"message\":\"From the web\",\"source\":\"WEB\"}");
        final String update = queue("plugin.update", "{}");
        final String unknown = queue("server.explode", "{}");
        // One timer pass polls and runs all nine queued commands and sends back each result.
        this.platform.runTimers();

        final String banId = String.valueOf(result(ban, "succeeded").get("public_id"));
        final String ticketId = String.valueOf(result(ticket, "succeeded").get("public_id"));
        assertEquals(Map.of(staff.uniqueId().toString(), Map.of("staffcore.livechat", true, "other", false)),
                result(check, "succeeded").get("players"));
        assertEquals(true, result(say, "succeeded").get("dispatched"));
        // The leading slash of "/say hi" is dropped before the command reaches the console.
        assertEquals(List.of("say hi"), this.platform.consoleCommands);
        assertEquals("command_not_allowed", result(op, "failed").get("error"));
        assertEquals("updates_disabled", result(update, "failed").get("error"));
        assertEquals("unsupported_command", result(unknown, "failed").get("error"));
        result(chat, "succeeded");
        // "m1" is a fresh message id, so it is not flagged as a duplicate.
        assertEquals(false, result(staffchat, "succeeded").get("duplicate"));
        final String seen = staff.take();
        assertTrue(seen.contains("[Live chat #AB12] Guest: Hello?") && seen.contains("From the web"), seen);

        // Shared fields for the player-side ticket commands: the player's uuid and name and the
        // ticket's public id.
        final String player = "\"uuid\":\"" + alice.uniqueId() + "\",\"name\":\"Alice\",\"public_id\":\"" + ticketId + "\"";
        // The second batch needs ids produced by the first: the ban to revoke, the report to claim
        // and the ticket to answer and close.
        final String revoke = queue("punishment.revoke", "{\"public_id\":\"" + banId + "\"}");
        final String claim = queue("report.update", "{\"public_id\":\"" + report + "\",\"action\":\"claim\"}");
        final String reply = queue("ticket.reply", "{\"public_id\":\"" + ticketId + "\",\"body\":\"On it\"}");
        final String take = queue("ticket.update", "{\"public_id\":\"" + ticketId + "\",\"action\":\"claim\"}");
        final String answer = queue("ticket.player_reply", "{" + player + ",\"body\":\"Thanks\"}");
        final String close = queue("ticket.player_close", "{" + player + "}");
        final String maintenance = queue("maintenance.set", "{\"enabled\":true,\"minutes\":5,\"reason\":\"Web\"}");
        this.platform.runTimers();

        assertEquals(banId, result(revoke, "succeeded").get("public_id"));
        assertEquals("CLAIMED", result(claim, "succeeded").get("status"));
        result(reply, "succeeded");
        result(take, "succeeded");
        result(answer, "succeeded");
        assertEquals("CLOSED", result(close, "succeeded").get("status"));
        result(maintenance, "succeeded");
        assertTrue(this.platform.runtime.service(MaintenanceService.class).orElseThrow().isEnabled());
        // Each event type raised by the remote commands must reach the service; await polls
        // because delivery can trail the results.
        for (final String type : new String[] {"punishment.created", "punishment.revoked", "report.created",
                "report.updated", "ticket.created", "ticket.message", "ticket.updated"}) {
            await(() -> !payloads(type).isEmpty());
        }
    }

    @Test
    void weblinkLinksThePlayerOnce() throws Exception {
        link();
        final TestPlayer alice = this.platform.join("Alice", "10.0.0.2");
        // The code is typed in lower case and sent in upper case, as the stored link shows.
        assertTrue(run(alice, "weblink ab12cd").contains("linked with the web user web-ab12cd (team Stand-in team)"));
        assertEquals(alice.uniqueId().toString(), this.cloud.links().get(0).get("uuid"));
        assertEquals("AB12CD", this.cloud.links().get(0).get("code"));
        // A second code is refused because the player is already linked, and a malformed one gets
        // the usage text.
        assertTrue(run(alice, "weblink ZZ99").contains("already linked"));
        assertTrue(run(alice, "weblink x").contains("/weblink <code>"));
    }

    @Test
    void globalBansAreSyncedEnforcedAndShown() throws Exception {
        final UUID mallory = uuid("Mallory");
        // Settings name only the cheating category with enforce, so Mallory is kicked while Eve,
        // in the scam category, is let in and only reported on the console.
        this.cloud.input("global-bans {\"settings\":{\"cheating\":\"enforce\"},\"bans\":["
                + "{\"uuid\":\"" + mallory + "\",\"name\":\"Mallory\",\"category\":\"cheating\",\"case_id\":\"C-1\",\"expires_at\":null},"
                + "{\"uuid\":\"" + uuid("Eve") + "\",\"name\":\"Eve\",\"category\":\"scam\",\"case_id\":\"C-2\",\"expires_at\":null}]}");
        link();
        this.platform.runTimers();

        // kickMessage holds the deny screen, which names the case and links its appeal page.
        final String screen = this.platform.join("Mallory", "10.0.0.5").kickMessage;
        assertTrue(screen.contains("Global ban for cheating (case #C-1)") && screen.contains("/global-appeal?id=C-1"), screen);
        assertNull(this.platform.join("Eve", "10.0.0.6").kickMessage);
        assertTrue(this.console.take().contains("Eve is on the global ban list: scam (case #C-2)."));
        // The blocked join is reported on the next timer pass, with only the uuid and the case id.
        this.platform.runTimers();
        assertEquals(Map.of("uuid", mallory.toString(), "case_id", "C-1"), payloads("global_ban.blocked").get(0));

        final String status = run(this.console, "staffcore globalbans");
        assertTrue(status.contains("Global ban list v2: 2 active entries") && status.contains("Modes: cheating enforce"), status);
        final String listed = run(this.console, "staffcore globalbans check Mallory");
        assertTrue(listed.contains("Category: cheating, case #C-1, mode: enforce"), listed);
        assertTrue(run(this.console, "staffcore globalbans check Alice").contains("Alice is not on the global ban list."));
    }

    @Test
    void aRealtimePushLeadsToAnImmediatePoll() throws Exception {
        final CloudConnection connection = link();
        this.platform.runTimers();
        // Waits for the realtime channel before checking that status shows commands as live.
        await(connection::realtimeConnected);
        assertTrue(run(this.console, "staffcore cloud status").contains("Commands: live"));

        // No timer runs from here on: only the push can bring the command in.
        final String id = queue("livechat.message", "{\"conversation\":\"CD34\",\"body\":\"Hi\",\"visitor\":\"Guest\"}");
        // Without runTimers the only way the result can appear is the push-triggered poll.
        await(() -> this.cloud.results().containsKey(id));
        assertTrue(this.console.take().contains("[Live chat #CD34] Guest: Hi"));
    }

    @Test
    void translationsAreReplicatedUntilUnlink() throws Exception {
        // Two namespaces arrive: "cloud" is a known module and is written to disk, "unknown" is
        // not and leaves no directory.
        this.cloud.input("translations {\"cloud\":{\"de\":{\"unlinked\":\"<prefix>Nicht mehr verbunden.\"}},"
                + "\"unknown\":{\"de\":{\"a\":\"b\"}}}");
        link();
        this.platform.runTimers();

        final Path file = this.data.resolve("lang/_cloud/cloud/de.yml");
        assertTrue(Files.exists(file));
        assertFalse(Files.exists(this.data.resolve("lang/_cloud/unknown")));
        // The German render picks up the replicated string, so the file is loaded as a language
        // source.
        assertTrue(TestSender.plain(this.platform.runtime.messageService().render(Locale.GERMAN, "cloud", "unlinked"))
                .contains("Nicht mehr verbunden."));
        assertTrue(run(this.console, "staffcore cloud status").contains("cloud translation files: 1"));
        run(this.console, "staffcore cloud unlink");
        // Unlinking also deletes the replicated translation files.
        assertFalse(Files.exists(file));
    }

    @Test
    void updatesEndInTheRefusalOfABuildWithoutReleaseKey() throws Exception {
        start("cloud", "api-url: " + this.cloud.apiUrl());
        // Before linking, every update command asks for a link; after it, check, install and the
        // updater itself all refuse with updates_disabled.
        assertTrue(run(this.console, "staffcore update").contains("link this server first"));
        run(this.console, "staffcore cloud link LINK42");
        assertTrue(run(this.console, "staffcore update check").contains("Automatic updates are not available"));
        assertTrue(run(this.console, "staffcore update install 9.9.9").contains("Automatic updates are not available"));
        assertEquals("updates_disabled", connection().updater().install("9.9.9", true).code);
    }

    @Test
    void aRejectedSignatureStopsTheConnectionUntilTheNextLink() throws Exception {
        link();
        // After the service starts rejecting signatures, the next exchange sets the state to
        // REJECTED and records bad_signature.
        this.cloud.input("revoke");
        this.platform.runTimers();
        assertEquals(CloudConnection.State.REJECTED, connection().state());
        final String status = run(this.console, "staffcore cloud status");
        assertTrue(status.contains("rejected (link again)") && status.contains("last error: bad_signature"), status);

        this.platform.join("Alice", "10.0.0.9");
        this.platform.runTimers();
        // While rejected nothing is sent, but the login event is kept: relinking registers as
        // Server 2 and the next pass delivers exactly one login.
        assertTrue(payloads("player.login").isEmpty());
        assertTrue(run(this.console, "staffcore cloud link LINK42").contains("as Server 2"));
        this.platform.runTimers();
        assertEquals(1, payloads("player.login").size());
    }

    @Test
    void failedUploadsBackOff() throws Exception {
        final CloudConnection connection = link();
        // The service is closed right after linking, so the login event and the replay upload both
        // queue and the next send fails.
        this.cloud.close();
        this.platform.join("Alice", "10.0.0.9");
        this.platform.runtime.service(CloudAttachments.class).orElseThrow()
                .uploadReplay(Ulid.next(), "{}".getBytes(StandardCharsets.UTF_8));
        final long before = System.currentTimeMillis();
        this.platform.runTimers();

        // The first failure waits 10 s, and the timer inside that window sends nothing.
        assertEquals(CloudConnection.State.UNREACHABLE, connection.state());
        // The failed row has attempts 1 and an error; its next_attempt_at must lie 10 s after a
        // moment between before and now.
        final long next = count("SELECT next_attempt_at FROM sc_outbox WHERE attempts = 1 AND last_error IS NOT NULL");
        assertTrue(next >= before + 10_000 && next <= System.currentTimeMillis() + 10_000, String.valueOf(next - before));
        // The second pass falls inside the 10 s window, so the outbox row stays at one attempt and
        // the replay stays queued.
        this.platform.runTimers();
        assertEquals(1, count("SELECT attempts FROM sc_outbox"));
        assertEquals(1, connection.uploads().queued().size());
    }

    @Test
    void aPartlyAcceptedBatchKeepsTheRest() throws Exception {
        final CloudConnection connection = link();
        this.platform.runtime.outbox().enqueue("player.login", Map.of("uuid", "u", "name", "Alice"));
        this.platform.runtime.outbox().enqueue("future.event", Map.of("x", 1));
        // flush returns the number of accepted events: the service takes player.login and refuses
        // the unknown type, which stays in sc_outbox.
        assertEquals(1, connection.flush());
        assertEquals(List.of("future.event"), this.sql.query("SELECT event_type FROM sc_outbox", rs -> rs.getString(1)));
    }

    @Test
    void ipsAreHashedAlsoWithAnEmptyKey() {
        // RFC 2104 pads any key with zeros, so the empty key is valid: HMAC-SHA256("", "").
        assertEquals("b613679a0814d9ec772f95d778c35fc5ff1697c493715653c6c712144292c5ad", AgentSigner.hmacHex("", ""));
        // hashIps replaces a nested client_ip with client_ip_hash, and a null key gives the same
        // hash as hmacHex with an empty key.
        assertEquals(Map.of("player", Map.of("client_ip_hash", AgentSigner.hmacHex("", "10.0.0.1"))),
                CloudConnection.hashIps(Map.of("player", Map.of("client_ip", "10.0.0.1")), null));
    }

    /**
     * Starts the module with the service URL plus any extra config lines, links with "LINK42", and
     * returns the module's CloudConnection from the runtime.
     */
    private CloudConnection link(final String... config) throws Exception {
        start("cloud", "api-url: " + this.cloud.apiUrl() + "\n" + String.join("\n", config));
        assertTrue(run(this.console, "staffcore cloud link LINK42").contains("Linked with StaffCore Cloud"));
        return connection();
    }

    private CloudConnection connection() {
        return this.platform.runtime.service(CloudConnection.class).orElseThrow();
    }

    private String queue(final String type, final String payload) {
        // The service answers "queued <id>"; the prefix is cut off to leave the command id.
        return this.cloud.input(type + " " + payload).substring("queued ".length());
    }

    /** Waits for the reported result: a realtime push may have started the poll on another thread. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> result(final String id, final String status) throws InterruptedException {
        await(() -> this.cloud.results().containsKey(id));
        final Map<String, Object> result = this.cloud.results().get(id);
        assertEquals(status, result.get("status"), id + " " + result);
        return (Map<String, Object>) result.get("result");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> payloads(final String type) {
        // Reading under the list's lock keeps the stream from meeting an event appended at the
        // same time.
        synchronized (this.cloud.events()) {
            return this.cloud.events().stream().filter(event -> type.equals(event.get("type")))
                    .map(event -> (Map<String, Object>) event.get("payload")).collect(Collectors.toList());
        }
    }

    private static UUID uuid(final String name) {
        // Name-based UUID from "OfflinePlayer:" plus the name, the form offline-mode servers give
        // players.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Re-checks every 20 ms and fails the test once more than 10 s have passed.
        for (final long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }
}
