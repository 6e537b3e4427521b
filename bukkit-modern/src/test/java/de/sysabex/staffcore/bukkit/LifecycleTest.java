/*
 * Covers the plugin's start and stop. On a supported server it logs its enable line, registers the
 * runtime as the StaffCore service and registers its commands, and stopping removes all of these.
 * On 1.16.5 it refuses to enable and points to the legacy jar. Each test starts its own server in
 * its own folder.
 */
package de.sysabex.staffcore.bukkit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.sysabex.staffcore.api.StaffCore;

import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class LifecycleTest extends StandinTest {

    @Test
    void startsRegistersTheServiceAndCleansUpOnStop() throws Exception {
        // No @BeforeAll here, because each test needs a different server version.
        start("lifecycle", "1.21.4", false);
        expect(0, "StaffCore 1.0.0 enabled on Paper");
        StaffCore api = server.getServicesManager().getRegistration(StaffCore.class).getProvider();
        assertSame(runtime(), api);
        assertTrue(api.isModuleEnabled("punishments"));
        SimpleCommandMap commands = (SimpleCommandMap) server.getCommandMap();
        assertTrue(commands.getKnownCommands().containsKey("staffcore:ban"));
        Plugin plugin = server.getPluginManager().getPlugin("StaffCore");

        server.stop();
        assertFalse(plugin.isEnabled());
        assertNull(server.getServicesManager().getRegistration(StaffCore.class));
        // No label containing "ban" may stay in the map, whether namespaced or not.
        assertTrue(commands.getKnownCommands().keySet().stream().noneMatch(label -> label.contains("ban")),
                commands.getKnownCommands().keySet()::toString);
    }

    @Test
    void refusesServersBefore117() throws Exception {
        start("lifecycle-old", "1.16.5", false);
        expect(0, "supports Minecraft 1.17 to latest, this server runs 1.16.5. Please use StaffCore-bukkit-legacy.jar");
        assertFalse(server.getPluginManager().isPluginEnabled("StaffCore"));
        assertNull(server.getServicesManager().getRegistration(StaffCore.class));
        // Stopped here because a later start() would replace the static server reference without
        // stopping the running server.
        stopServer();
    }
}
