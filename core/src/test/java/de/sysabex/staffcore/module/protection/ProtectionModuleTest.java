/*
 * Checks that the protection module shields players from punishment in two ways: a stored protect
 * list, and the staffcore.protected permission. The kick command is used as the probe, because its
 * refusal text and the target's kickMessage show whether the shield held.
 */
package de.sysabex.staffcore.module.protection;

import de.sysabex.staffcore.testing.ModuleTest;
import de.sysabex.staffcore.testing.TestPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtectionModuleTest extends ModuleTest {

    @Test
    void protectedPlayersCannotBePunishedUntilRemoved() throws Exception {
        start();
        // Mod may manage the list and kick, but holds no protection bypass.
        final TestPlayer mod = this.platform.join("Mod", "10.0.0.1", "staffcore.protect", "staffcore.kick");
        final TestPlayer vip = this.platform.join("Vip", "10.0.0.2");
        // Admin is protected by the permission alone and is never added to the list.
        final TestPlayer admin = this.platform.join("Admin", "10.0.0.3", "staffcore.protected");

        assertTrue(run(mod, "protect add Vip").contains("Vip is now protected"));
        // The lower-case name matches the stored entry, so the lookup ignores case.
        assertTrue(run(mod, "protect add vip").contains("already protected"));
        assertTrue(run(mod, "protect list").contains("(1): Vip"));
        assertTrue(run(mod, "kick Vip").contains("Vip is protected"));
        // The permission protects as well as the list.
        assertTrue(run(mod, "kick Admin").contains("Admin is protected"));
        // Both refused kicks left the targets online and untouched.
        assertNull(vip.kickMessage);
        assertNull(admin.kickMessage);

        assertTrue(run(mod, "protect remove Vip").contains("no longer protected"));
        assertTrue(run(mod, "protect remove Vip").contains("not protected"));
        assertTrue(run(mod, "protect list").contains("No player is protected"));
        // A bare command shows the usage of its three subcommands.
        assertTrue(run(mod, "protect").contains("/protect <add|remove|list>"));
        // With Vip off the list, the kick goes through and the reason reaches the kick screen.
        run(mod, "kick Vip Behave");
        assertTrue(vip.kickMessage.contains("Behave"), vip.kickMessage);
        assertTrue(run(mod, "protect add Vip").contains("now protected"));
        // The bypass permission (the console has every permission) punishes protected players too.
        run(this.console, "kick Admin");
        // Admin's permission does not stop a sender who holds the bypass.
        assertTrue(admin.kickMessage.contains("kicked"), admin.kickMessage);
    }
}
