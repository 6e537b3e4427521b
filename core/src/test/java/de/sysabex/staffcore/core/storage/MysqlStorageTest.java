/*
 * Runs the same runtime against a real MariaDB to check that the MySQL dialect works from
 * migrations through to module writes. Each test starts from an empty database with a core config
 * pointing at it, and it is skipped when the server cannot be reached.
 */
package de.sysabex.staffcore.core.storage;

import de.sysabex.staffcore.testing.ModuleTest;
import de.sysabex.staffcore.testing.TestMysql;
import de.sysabex.staffcore.testing.TestPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** StaffCore on MariaDB (storage.type: mysql); skipped without the server of .ci/mariadb. */
class MysqlStorageTest extends ModuleTest {

    @BeforeEach
    void mysql() throws Exception {
        // Skips, rather than fails, when no MariaDB is reachable.
        TestMysql.assume();
        // Clearing before each test keeps schema history and rows from earlier runs from hiding
        // missing migrations.
        TestMysql.clear(TestMysql.DATABASE);
        TestMysql.writeCoreConfig(this.data);
    }

    @Test
    void everyModuleMigratesAndABanAReportAndATicketReachTheirTables() throws Exception {
        start();
        assertEquals(SqlDialect.MYSQL, this.platform.runtime.database().dialect());
        final String modules = run(this.console, "staffcore modules");
        for (final String id : new String[] {"players", "protection", "punishments", "reports", "anticheat",
                "chat", "maintenance", "staffchat", "tickets", "import"}) {
            assertTrue(modules.contains("- " + id + " 1.0.0 ENABLED"), modules);
        }
        // Every module that has tables applied its mysql scripts; a restart applies nothing again.
        for (final String id : new String[] {"core", "players", "protection", "punishments", "reports", "anticheat",
                "chat", "maintenance", "tickets", "import"}) {
            assertEquals(1, count("SELECT COUNT(*) FROM sc_schema_history WHERE module = ?", id), id);
        }
        final long applied = count("SELECT COUNT(*) FROM sc_schema_history");
        this.platform.runtime.disable();
        start();
        // The history count stays the same after a restart, so already applied migrations are
        // never run again.
        assertEquals(applied, count("SELECT COUNT(*) FROM sc_schema_history"));

        final TestPlayer steve = this.platform.join("Steve", "10.0.0.5");
        final TestPlayer alex = this.platform.join("Alex", "10.0.0.6", "staffcore.report");
        run(alex, "report Steve Flying around");
        assertEquals(1, count("SELECT COUNT(*) FROM sc_reports WHERE target_name = 'Steve' AND reporter_uuid = ?"
                + " AND reason = 'Flying around' AND status = 'OPEN'", alex.uniqueId()));
        run(steve, "ticket create General My game crashes");
        // The join checks that the ticket row and its first message are both written and linked by
        // ticket_id.
        assertEquals(1, count("SELECT COUNT(*) FROM sc_tickets t JOIN sc_ticket_messages m ON m.ticket_id = t.id"
                + " WHERE t.creator_uuid = ? AND t.category = 'General' AND m.body = 'My game crashes'", steve.uniqueId()));
        run(this.console, "ban Steve 1h x");
        assertNotNull(steve.kickMessage);
        assertEquals(1, count("SELECT COUNT(*) FROM sc_punishments WHERE type = 'BAN' AND target_uuid = ?"
                + " AND revoked_at IS NULL AND expires_at > ?", steve.uniqueId(), System.currentTimeMillis()));
        // Joining again with the same name and IP is kicked, so the ban is also enforced at login.
        assertNotNull(this.platform.join("Steve", "10.0.0.5").kickMessage);
    }
}
