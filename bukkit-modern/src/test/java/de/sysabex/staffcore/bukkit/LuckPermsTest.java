/*
 * Runs with the LuckPerms plugin present, so StaffCore registers an OfflinePermissions service
 * named LuckPerms. That service lets it read permissions of players who are offline or not yet
 * joined: protection holds for an offline target, and the maintenance bypass is checked at login
 * rather than after joining.
 */
package de.sysabex.staffcore.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.sysabex.staffcore.core.platform.OfflinePermissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Offline permissions through the LuckPerms stand-in; LoginGateTest runs without it. */
class LuckPermsTest extends StandinTest {

    @BeforeAll
    static void startServer() throws Exception {
        // Must be set before start(), which adds the LuckPerms jar only when this flag is true.
        luckPerms = true;
        start("luckperms", "1.21.4", false);
    }

    @Test
    void hookIsDetectedAndLoggedAtStart() {
        expect(0, "[INFO] [StaffCore] Hooked into LuckPerms 5.4.0-standin");
        assertEquals("LuckPerms", runtime().service(OfflinePermissions.class).orElseThrow().providerName());
    }

    @Test
    void offlinePlayerGrantedProtectionCannotBeBanned() {
        // The console bypasses protection, so a player with only the ban permission bans.
        int mark = run("join Steve", "quit Steve", "lp user Steve permission set staffcore.protected true",
                "join Mod", "perm Mod staffcore.ban true", "as Mod ban Steve 1h test");
        expect(mark, "[Mod] [StaffCore] Steve is protected and cannot be punished.");
    }

    @Test
    void maintenanceBypassLetsAPlayerInAtLogin() {
        expect(run("lp user Alex permission set staffcore.maintenance.bypass true", "maintenance on updating"),
                "Maintenance switched on");
        // Alex holds the bypass node, set before maintenance went on, while Bob has no such node.
        int mark = run("join Alex", "join Bob");
        expect(mark, "Alex joined the game");
        // With an offline permission store, a player without the node is refused before joining.
        expect(mark, "[Bob] [login refused] The server is under maintenance");
        // Switched off at the end so that other tests on this server can still join.
        expect(run("maintenance off"), "Maintenance switched off");
    }
}
