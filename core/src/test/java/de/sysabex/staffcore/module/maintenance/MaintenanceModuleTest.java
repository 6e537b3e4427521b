/*
 * Drives the maintenance module through the test harness: commands typed by a player, logins and
 * joins on the test platform, server-list pings and one timer run. The first test installs an
 * offline-permission provider before start(), so the login step can see Helper's bypass before any
 * live session exists. The second test leaves that provider out, so only the join check decides.
 * Every assertion reads the state left by the command before it, so the steps must run in the
 * order written.
 */
package de.sysabex.staffcore.module.maintenance;

import de.sysabex.staffcore.core.event.ServerListPing;
import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.testing.ModuleTest;
import de.sysabex.staffcore.testing.TestPlayer;
import de.sysabex.staffcore.testing.TestSender;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaintenanceModuleTest extends ModuleTest {

    @Test
    void maintenanceRefusesAndKicksAllButWhitelistAndBypassAndChangesTheServerList() throws Exception {
        // Set before start(), like every platform setting in these tests. It answers TRUE only for
        // Helper's name-based UUID together with the bypass node, and null for every other player
        // or node.
        platform().offlinePermissions = new OfflinePermissions() {
            @Override
            public Boolean check(final UUID player, final String node) {
                // Only Helper holds the bypass, granted offline.
                return player.equals(UUID.nameUUIDFromBytes("OfflinePlayer:Helper".getBytes()))
                        && node.equals(MaintenanceService.BYPASS) ? Boolean.TRUE : null;
            }

            @Override
            public String providerName() {
                return "test";
            }
        };
        // Must come after the platform is configured and before any player joins.
        start();
        final TestPlayer admin = this.platform.join("Admin", "10.0.0.1", "staffcore.maintenance", MaintenanceService.BYPASS);
        final TestPlayer guest = this.platform.join("Guest", "10.0.0.2");
        // Friend joins and quits at once, so the name is known to the player store but is offline
        // when it is added to the whitelist.
        this.platform.quit(this.platform.join("Friend", "10.0.0.3"));

        assertTrue(run(admin, "maintenance add Friend").contains("Friend may now join"));
        // Adding the same name a second time is reported as a duplicate and not stored twice.
        assertTrue(run(admin, "maintenance add Friend").contains("already on the maintenance whitelist"));
        // "5x" is not a duration, so the command is refused and maintenance stays off until the
        // next line.
        assertTrue(run(admin, "maintenance on 5x").contains("Invalid duration: 5x"));
        final String on = run(admin, "maintenance on 2h Server update");
        assertTrue(on.contains("Maintenance is on until") && on.contains("Reason: Server update"), on);
        // Only Guest is kicked, because Admin holds the bypass and Friend is offline.
        assertTrue(on.contains("1 players without access were kicked"), on);
        assertTrue(guest.kickMessage.contains("under maintenance") && guest.kickMessage.contains("Server update"));
        // A non-whitelisted player is refused again while maintenance is on.
        assertNotNull(this.platform.join("Guest", "10.0.0.2").kickMessage);
        // The login is checked against offline permissions, the join against the live ones.
        assertNull(this.platform.join("Helper", "10.0.0.4", MaintenanceService.BYPASS).kickMessage);
        // Other holds the bypass only as a live permission, and the offline provider grants it
        // nothing, so the login step refuses Other before the join.
        assertNotNull(this.platform.join("Other", "10.0.0.5", MaintenanceService.BYPASS).kickMessage);
        // Being on the whitelist is enough to get in; no permission is needed.
        assertNull(this.platform.join("Friend", "10.0.0.3").kickMessage);
        // The ping shows what a server list would display; TestSender.plain strips formatting so
        // that plain text can be matched.
        final ServerListPing ping = this.platform.runtime.playerEvents().firePing();
        assertTrue(TestSender.plain(ping.motd()).contains("Under maintenance\nServer update"));
        assertTrue(TestSender.plain(ping.versionText()).contains("Maintenance"));
        assertTrue(run(admin, "maintenance").contains("Maintenance is on since"));
        assertTrue(run(admin, "maintenance on").contains("already on"));
        // The list shows its size and then the names, here only Friend.
        assertTrue(run(admin, "maintenance list").contains("(1): Friend"));

        assertTrue(run(admin, "maintenance off").contains("Admin switched maintenance off"));
        assertTrue(run(admin, "maintenance off").contains("already off"));
        assertNull(this.platform.join("Guest", "10.0.0.2").kickMessage);
        // Once maintenance is off, a ping leaves the server-list entry untouched.
        assertFalse(this.platform.runtime.playerEvents().firePing().changed());
        assertTrue(run(admin, "maintenance remove Friend").contains("removed from the maintenance whitelist"));
        // Removing a name that is not on the list is reported, not treated as an error.
        assertTrue(run(admin, "maintenance remove Friend").contains("not on the maintenance whitelist"));
    }

    @Test
    void timedMaintenanceEndsByItselfAndJoinsAreCheckedWithoutOfflinePermissions() throws Exception {
        // No offline-permission provider is installed here, unlike the first test.
        start();
        final TestPlayer admin = this.platform.join("Admin", "10.0.0.1", "staffcore.maintenance", MaintenanceService.BYPASS);
        assertTrue(run(admin, "maintenance on 30m").contains("until"));
        // Without an offline permission service the login passes and the join check kicks.
        assertNotNull(this.platform.join("Guest", "10.0.0.2").kickMessage);
        // A player kicked at the join check is not left in the online map.
        assertFalse(this.platform.online.values().stream().anyMatch(p -> p.name().equals("Guest")));

        // Moves the stored end time far into the past, so the test does not have to wait 30
        // minutes.
        this.sql.update("UPDATE sc_maintenance SET ends_at = 1");
        // Running the timers makes the module notice the passed end time, switch maintenance off
        // and tell online staff.
        this.platform.runTimers();
        assertTrue(admin.take().contains("Maintenance has ended"));
        assertTrue(run(admin, "maintenance status").contains("Maintenance is off"));
        assertNull(this.platform.join("Guest", "10.0.0.2").kickMessage);
    }
}
