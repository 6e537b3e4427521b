/*
 * Imports a fixture of the old plugin's tables on MariaDB and checks the result row by row, once
 * reading a separate legacy database and once the current one. Before each run both databases are
 * cleared and a core config for the test server is written. assume() skips the class when that
 * server cannot be reached. Each run checks the dry report, runs the import and compares counts
 * and converted values. A second run must import nothing new, so ids from the first run are
 * remembered.
 */
package de.sysabex.staffcore.module.legacyimport;

import de.sysabex.staffcore.testing.ModuleTest;
import de.sysabex.staffcore.testing.TestMysql;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /staffcoreimport against MariaDB with the fixture staffcore3.sql; skipped without the server of .ci/mariadb. */
class LegacyImportMysqlTest extends ModuleTest {

    @BeforeEach
    void mysql() throws Exception {
        // Checked before clearing, so a missing server skips the test instead of failing on the
        // clear calls.
        TestMysql.assume();
        TestMysql.clear(TestMysql.DATABASE);
        TestMysql.clear(TestMysql.LEGACY_DATABASE);
        TestMysql.writeCoreConfig(this.data);
    }

    @ParameterizedTest(name = "current database: {0}")
    @ValueSource(booleans = {false, true})
    void bothTableFamiliesAreImportedOnce(final boolean currentDatabase) throws Exception {
        // The fixture goes into whichever database the import is told to read.
        TestMysql.load(currentDatabase ? TestMysql.DATABASE : TestMysql.LEGACY_DATABASE, "/legacyimport/staffcore3.sql");
        // For the separate source, the connection settings are indented two spaces so they sit
        // under "source".
        start("import", currentDatabase ? "source:\n  use-current-database: true\n"
                : "source:\n  use-current-database: false\n" + TestMysql.connectionYaml("  ", TestMysql.LEGACY_DATABASE));

        final String check = run(this.console, "staffcoreimport check");
        assertTrue(check.contains("StaffCore_punishmentsdb (6 rows)") && check.contains("ReportSystem_ipbans (1 rows)")
                && check.contains("Ready."), check);
        // check only reports: after it sc_players is still empty.
        assertEquals(0, count("SELECT COUNT(*) FROM sc_players"));

        final String first = run(this.console, "staffcoreimport run");
        for (final String line : new String[] {"players: 4", "protected players: 2", "IP addresses: 4",
                "punishments: 9", "active punishments: 4", "reports: 4"}) {
            // Each count line must appear; 9 history punishments plus 4 active ones give the 13
            // rows asserted after the second run.
            assertTrue(first.contains(line), first);
        }
        // Seconds become millis, the session widens Alice's address, IPv6 is spelled as platforms do.
        assertEquals("Bob 1600000000000", one("SELECT CONCAT(name, ' ', first_seen) FROM sc_players WHERE uuid = 'bbbbbbbb-0000-0000-0000-000000000002'"));
        assertEquals("1500000000000", one("SELECT first_seen FROM sc_player_ips WHERE ip = '1.2.3.4'"));
        // "2001:db8::1" is stored expanded, as Java's Inet6Address prints it.
        assertEquals(1, count("SELECT COUNT(*) FROM sc_player_ips WHERE ip = '2001:db8:0:0:0:0:0:1'"));
        assertEquals("Alice,Dana", one("SELECT GROUP_CONCAT(name ORDER BY name) FROM sc_protected_players"));
        // History: old ids kept, staff names, Offline → legacy, revocations; then the active tables.
        assertEquals("BAN Bob Alice legacy 1600086400000", one("SELECT CONCAT_WS(' ', type, target_name, actor_name, server, expires_at)"
                + " FROM sc_punishments WHERE public_id = 'AB12CD' AND origin = 'IMPORT'"));
        assertEquals("MUTE Console OldMod Appeal", one("SELECT CONCAT_WS(' ', type, actor_name, revoked_by_name, revoke_reason)"
                + " FROM sc_punishments WHERE public_id = 'CD34EF' AND expires_at IS NULL"));
        // ZZ99 and MU77 are still active: the ban has an end in millis, the mute none.
        assertEquals("BAN 4102444800000,MUTE null", one("SELECT GROUP_CONCAT(CONCAT(type, ' ', IFNULL(expires_at, 'null')) ORDER BY type)"
                + " FROM sc_punishments WHERE public_id IN ('ZZ99', 'MU77') AND revoked_at IS NULL"));
        // The two active permanent IP bans carry both the address and the player name.
        assertEquals("5.6.7.8 Bob,6.6.6.6 Dana", one("SELECT GROUP_CONCAT(CONCAT(target_ip, ' ', target_name) ORDER BY target_ip)"
                + " FROM sc_punishments WHERE type = 'IPBAN' AND revoked_at IS NULL AND expires_at IS NULL"));
        assertEquals("Lifted", one("SELECT reason FROM sc_punishments WHERE revoke_reason = 'Unbanned in StaffCore 3'"));
        assertEquals(1, count("SELECT COUNT(*) FROM sc_punishments WHERE reason = 'Griefing' AND revoked_at IS NULL"));
        assertEquals("ACCEPTED Console Bob,CLAIMED Bob Dana,DENIED Carl Alice,OPEN Alice Carl",
                one("SELECT GROUP_CONCAT(CONCAT_WS(' ', status, reporter_name, target_name) ORDER BY status) FROM sc_reports"));
        // Three of the four reports (all but CLAIMED) have closed_at set exactly when ACCEPTED or
        // DENIED, positive and ordered timestamps, and server "legacy".
        assertEquals(3, count("SELECT COUNT(*) FROM sc_reports WHERE (closed_at IS NOT NULL) = (status IN ('ACCEPTED', 'DENIED'))"
                + " AND created_at > 0 AND updated_at >= created_at AND server = 'legacy' AND status <> 'CLAIMED'"));

        // The rerun finds everything already imported and leaves both tables at the same counts.
        assertTrue(run(this.console, "staffcoreimport run").contains("Nothing new to import."));
        assertEquals(13, count("SELECT COUNT(*) FROM sc_punishments"));
        assertEquals(4, count("SELECT COUNT(*) FROM sc_reports"));
    }

    private String one(final String query) {
        // Reads the first column of the first row as a string.
        return this.sql.queryFirst(query, rs -> rs.getString(1));
    }
}
