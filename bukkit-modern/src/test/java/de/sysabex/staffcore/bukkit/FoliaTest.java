/*
 * Starts the server in Folia mode and checks three things. StaffCore must pick the region
 * scheduler, a ban must still kick a player and refuse the next login while Bukkit's global
 * scheduler is unavailable, and a teleport through the platform player must complete and really
 * move Alex.
 */
package de.sysabex.staffcore.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.sysabex.staffcore.core.world.Position;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FoliaTest extends StandinTest {

    @BeforeAll
    static void startFolia() throws Exception {
        start("folia", "1.21.4", true);
    }

    @Test
    void runsOnTheRegionSchedulersAndKeepsItsJobs() throws Exception {
        // Mark 0 searches the whole log from server start, where the scheduler choice is written.
        expect(0, "Using the Folia region scheduler");
        // Folia refuses Bukkit's scheduler, so everything that worked went through the region ones.
        assertThrows(UnsupportedOperationException.class, Bukkit::getScheduler);
        int mark = run("join Steve", "ban Steve 1h griefing");
        expect(mark, "[Steve] [kicked] You are banned");
        mark = run("join Steve");
        expect(mark, "[Steve] [login refused] You are banned");

        run("join Alex");
        // Regionized: the teleport goes through Paper's teleportAsync.
        assertTrue(player("Alex").teleport(new Position("world", 10, 70, 10, 90, 0)).get(10, TimeUnit.SECONDS));
        assertEquals(10, server.player("Alex").getLocation().getX());
    }
}
