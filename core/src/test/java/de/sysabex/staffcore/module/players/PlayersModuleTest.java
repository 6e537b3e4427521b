/*
 * Checks that a fresh start enables every bundled module and writes its default config. It also
 * checks that logins and quits are recorded per name and address, and that checkalts links
 * accounts that share an address. The rows are read back directly with count() on the test
 * database, next to the command output that reports them.
 */
package de.sysabex.staffcore.module.players;

import de.sysabex.staffcore.testing.ModuleTest;
import de.sysabex.staffcore.testing.TestPlayer;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayersModuleTest extends ModuleTest {

    @Test
    void everyBundledModuleIsEnabledOnAFreshStartWithItsDefaults() throws Exception {
        start();
        final String modules = run(this.console, "staffcore modules");
        // Each bundled module id must appear in the listing with version 1.0.0 and state ENABLED.
        for (final String id : new String[] {"players", "protection", "punishments", "reports", "anticheat",
                "chat", "maintenance", "staffchat", "tickets", "import"}) {
            assertTrue(modules.contains("- " + id + " 1.0.0 ENABLED"), modules);
        }
        // The default staffchat config written on first start contains the teamchat alias.
        assertTrue(Files.readString(this.data.resolve("config/staffchat.yml")).contains("teamchat"));
    }

    @Test
    void loginsAndQuitsAreRecordedAndCheckaltsListsSharedAddresses() throws Exception {
        start();
        final TestPlayer alice = this.platform.join("Alice", "10.0.0.1");
        this.platform.join("Bob", "10.0.0.1");
        this.platform.join("Carol", "10.0.0.2");
        // "unknown" stands for a host that could not give an address, and must not be stored as
        // one.
        this.platform.join("Dave", "unknown");
        // count() returns the single long value of the query, here Alice's first login time.
        final long firstSeen = count("SELECT first_seen FROM sc_players WHERE name = 'Alice'");
        this.platform.quit(alice);
        // Alice logs in again from a new address and quits, which updates last_ip and last_seen.
        this.platform.quit(this.platform.join("Alice", "10.0.0.3"));

        // first_seen stays, last_seen and last_ip follow, and both addresses are kept.
        assertEquals(firstSeen, count("SELECT first_seen FROM sc_players WHERE name_lower = 'alice'"));
        assertEquals(1, count("SELECT COUNT(*) FROM sc_players WHERE last_ip = '10.0.0.3' AND last_seen >= ?", firstSeen));
        assertEquals(2, count("SELECT COUNT(*) FROM sc_player_ips WHERE ip IN ('10.0.0.1', '10.0.0.3')"
                + " AND uuid = ?", alice.uniqueId()));
        // "unknown" is no address, so it links nobody.
        assertEquals(4, count("SELECT COUNT(*) FROM sc_player_ips"));

        final String alts = run(this.console, "checkalts Bob");
        assertTrue(alts.contains("Alice (last seen"), alts);
        assertFalse(alts.contains("Carol"), alts);
        // An alt that is online is marked online instead of showing a last-seen time.
        assertTrue(run(this.console, "checkalts Alice").contains("Bob (online)"));
        assertTrue(run(this.console, "checkalts Carol").contains("No other accounts"));
        // An unknown name is echoed back in the answer.
        assertTrue(run(this.console, "checkalts Nobody").contains("Nobody"));
        // With no argument, only the usage is shown.
        assertTrue(run(this.console, "checkalts").contains("/checkalts <player>"));
    }
}
