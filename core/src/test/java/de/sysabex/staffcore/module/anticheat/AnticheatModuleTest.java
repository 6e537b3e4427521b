/*
 * Starts the anticheat module with staff notices on and an auto-report after three flags, joins a
 * staff player holding the notify and flag-log permissions plus a flagged player, and fires flags
 * through the runtime's player events. The assertions fix the whole path in order. Low flags are
 * stored but not announced. Each check is announced once within its cooldown. The third flag files
 * exactly one system report naming the checks seen. The flag-log command summarises the stored
 * rows. The timer task deletes only rows past the retention window.
 */
package de.sysabex.staffcore.module.anticheat;

import de.sysabex.staffcore.core.event.AnticheatFlag;
import de.sysabex.staffcore.module.reports.ReportService;
import de.sysabex.staffcore.testing.ModuleTest;
import de.sysabex.staffcore.testing.TestPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnticheatModuleTest extends ModuleTest {

    @Test
    void flagsAreArchivedNotifiedAutoReportedAndPruned() throws Exception {
        start("anticheat", "notify:\n  enabled: true\nauto-report:\n  enabled: true\n  flags: 3\n");
        final TestPlayer staff = this.platform.join("Staff", "10.0.0.1", "staffcore.notify.anticheat", "staffcore.acflags");
        final TestPlayer cheater = this.platform.join("Cheater", "10.0.0.2");

        // A flag with VL 2 produces no notice at all, yet it is still stored: the 24-hour count
        // below is 4, not 3.
        fire(cheater, "Fly", 2);
        assertEquals("", staff.take());
        fire(cheater, "Fly", 7.5);
        fire(cheater, "Speed", 9);
        fire(cheater, "Fly", 8);
        final String notices = staff.take();
        assertTrue(notices.contains("Cheater failed Fly (Grim) VL 7.5"), notices);
        assertTrue(notices.contains("Cheater failed Speed (Grim) VL 9"), notices);
        // The Fly notice has a cooldown, so the fourth flag is not announced again.
        assertEquals(2, notices.split("failed").length - 1, notices);
        // The third flag (Speed 9, after Fly 2 and Fly 7.5) reaches the configured count of 3 and
        // lists both checks in the reason; the fourth flag must not file a second report, so the
        // count is exactly 1.
        assertEquals(1, count("SELECT COUNT(*) FROM sc_reports WHERE reporter_uuid = ? AND target_name = 'Cheater'"
                + " AND reason = 'Anticheat: 3 flags within 5 minutes (Fly, Speed)'", ReportService.SYSTEM_REPORTER));

        // The summary groups by check: the three Fly flags (VL 2, 7.5 and 8) give "3x, max VL 8".
        final String log = run(staff, "acflags Cheater");
        assertTrue(log.contains("in the last 24 hours: 4"), log);
        assertTrue(log.contains("Fly (Grim) 3x, max VL 8"), log);
        // An hours argument of 0 is shown as "last 1 hours", and a non-numeric one gets a message
        // naming the bad value instead of failing.
        assertTrue(run(staff, "acflags Cheater 0").contains("last 1 hours"));
        assertTrue(run(staff, "acflags Cheater soon").contains("soon is not a valid number"));
        assertTrue(run(staff, "acflags Staff").contains("No anticheat flags for Staff"));

        // Rows past retention-days are removed by the hourly task.
        this.sql.update("INSERT INTO sc_anticheat_flags (id, uuid, name, source, check_name, detail, violations,"
                + " flags, server, created_at) VALUES ('OLD', ?, 'Cheater', 'Grim', 'Fly', '', 1, 1, 'test', 1000)",
                cheater.uniqueId().toString());
        // created_at 1000 is one second after the epoch in millis, so this row is older than any
        // retention window when the timers run.
        this.platform.runTimers();
        assertEquals(0, count("SELECT COUNT(*) FROM sc_anticheat_flags WHERE id = 'OLD'"));
        // Only the backdated row goes; the three recent Fly rows stay and their flags columns add
        // up to 3.
        assertEquals(3, count("SELECT SUM(flags) FROM sc_anticheat_flags WHERE check_name = 'Fly'"));
    }

    /**
     * Wraps a check name and VL in an AnticheatFlag with the fixed source shown in the notices and
     * an empty detail, and hands it to the runtime's anticheat event dispatch for the given
     * player.
     */
    private void fire(final TestPlayer player, final String check, final double violations) {
        this.platform.runtime.playerEvents().fireAnticheat(
                new AnticheatFlag("Grim", player.uniqueId(), player.name(), check, "", violations));
    }
}
