/*
 * Exercises the bridge between Bukkit events and the core's GameEvents bus. Each test registers a
 * core listener under "test", fires a real Bukkit event through call(), and then reads what the
 * listeners left on that event. The tests cover the cancel flag in both directions, how core
 * priorities interleave with a plain Bukkit listener, a cancelled move being cut down to its
 * rotation, and silent join and quit messages. All tests share one server and the player Steve,
 * who joins in startServer.
 */
package de.sysabex.staffcore.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.sysabex.staffcore.core.event.game.BlockBreakEvent;
import de.sysabex.staffcore.core.event.game.EventPriority;
import de.sysabex.staffcore.core.event.game.GameEvents;
import de.sysabex.staffcore.core.event.game.HeldItemChangeEvent;
import de.sysabex.staffcore.core.event.game.JoinMessageEvent;
import de.sysabex.staffcore.core.event.game.PlayerMoveEvent;
import de.sysabex.staffcore.core.event.game.QuitMessageEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BridgeRulesTest extends StandinTest {

    /**
     * Bukkit handle of Steve, looked up once after he joins and used as the event player and for
     * his world.
     */
    private static Player steve;

    @BeforeAll
    static void startServer() throws Exception {
        start("bridge", "1.21.4", false);
        run("join Steve");
        steve = server.player("Steve");
    }

    private static GameEvents game() {
        return runtime().playerEvents().game();
    }

    /**
     * Fires the event through Bukkit's plugin manager and returns the same instance, so the caller
     * can read the cancel flag or target the listeners left on it.
     */
    private static <E extends Event> E call(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void cancelStateIsSyncedBothWays() {
        List<Boolean> cancelledOnArrival = new CopyOnWriteArrayList<>();
        // The listener records the cancel flag it receives and then inverts it. A fresh event
        // therefore comes back cancelled, and one cancelled beforehand comes back uncancelled.
        game().register("test", BlockBreakEvent.class, EventPriority.NORMAL, event -> {
            cancelledOnArrival.add(event.isCancelled());
            event.setCancelled(!event.isCancelled());
        });
        // A stone block at 1, 64, 2 in Steve's world, enough to build a BlockBreakEvent from.
        Block stone = new Block() {
            @Override public Material getType() { return Material.STONE; }
            @Override public World getWorld() { return steve.getWorld(); }
            @Override public int getX() { return 1; }
            @Override public int getY() { return 64; }
            @Override public int getZ() { return 2; }
        };
        assertTrue(call(new org.bukkit.event.block.BlockBreakEvent(stone, steve)).isCancelled());
        org.bukkit.event.block.BlockBreakEvent cancelledBefore = new org.bukkit.event.block.BlockBreakEvent(stone, steve);
        cancelledBefore.setCancelled(true);
        assertFalse(call(cancelledBefore).isCancelled());
        // Recording false and then true proves that the core saw Bukkit's incoming cancel state
        // and not a fresh flag.
        assertEquals(List.of(false, true), cancelledOnArrival);
    }

    @Test
    void corePrioritiesKeepTheirPlaceAmongBukkitListeners() {
        List<String> order = new CopyOnWriteArrayList<>();
        // HIGH is registered before LOWEST, so the order asserted below comes from priority and
        // not from registration order.
        game().register("test", HeldItemChangeEvent.class, EventPriority.HIGH, event -> order.add("core HIGH"));
        game().register("test", HeldItemChangeEvent.class, EventPriority.LOWEST, event -> order.add("core LOWEST"));
        // A plain Bukkit listener at NORMAL, registered for the StaffCore plugin with
        // ignoreCancelled false, sits between the two core priorities.
        server.getPluginManager().registerEvent(PlayerItemHeldEvent.class, new org.bukkit.event.Listener() { },
                org.bukkit.event.EventPriority.NORMAL, (listener, event) -> order.add("bukkit NORMAL"),
                server.getPluginManager().getPlugin("StaffCore"), false);
        call(new PlayerItemHeldEvent(steve, 0, 4));
        // Core LOWEST runs before Bukkit NORMAL and core HIGH runs after it, so core priorities
        // take their place in Bukkit's own ordering.
        assertEquals(List.of("core LOWEST", "bukkit NORMAL", "core HIGH"), order);
    }

    @Test
    void cancelledMoveKeepsTheNewRotationButNotThePlace() {
        List<String> moves = new CopyOnWriteArrayList<>();
        // Records the x of the target the core sees, then cancels every move.
        game().register("test", PlayerMoveEvent.class, EventPriority.NORMAL, event -> {
            moves.add(event.to().x() + "");
            event.cancel(true);
        });
        Location from = new Location(steve.getWorld(), 0, 64, 0, 0, 0);
        // A move from 0, 64, 0 facing 0/0 to 5, 64, 5 with yaw 90 and pitch 10.
        org.bukkit.event.player.PlayerMoveEvent move = call(new org.bukkit.event.player.PlayerMoveEvent(steve, from,
                new Location(steve.getWorld(), 5, 64, 5, 90, 10)));
        // The core's cancel is not passed on as a Bukkit cancel. Instead the target is set back to
        // the starting place while keeping the new yaw and pitch, giving 0, 64, 0 with 90 and 10.
        assertFalse(move.isCancelled());
        assertEquals(List.of(0.0, 64.0, 0.0, 90f, 10f), List.of(move.getTo().getX(), move.getTo().getY(),
                move.getTo().getZ(), move.getTo().getYaw(), move.getTo().getPitch()));
        // A teleport is no move for the core.
        call(new PlayerTeleportEvent(steve, from, new Location(steve.getWorld(), 9, 64, 9)));
        // Only the move to x 5.0 was recorded, and the teleport to x 9 added nothing.
        assertEquals(List.of("5.0"), moves);
    }

    @Test
    void cancelledJoinAndQuitMessagesMakeThemSilent() {
        // Join and quit messages are cancelled only for the player named Ghost.
        game().register("test", JoinMessageEvent.class, EventPriority.NORMAL,
                event -> event.setCancelled(event.player().name().equals("Ghost")));
        game().register("test", QuitMessageEvent.class, EventPriority.NORMAL,
                event -> event.setCancelled(event.player().name().equals("Ghost")));
        // Alex's join line gives something to wait for. Ghost's join and quit ran before it, so
        // their output would already be in the log.
        int mark = run("join Ghost", "quit Ghost", "join Alex");
        expect(mark, "[CONSOLE] Alex joined the game");
        // server.lines()::toString supplies the whole log as the failure message, built only when
        // the assertion fails.
        assertFalse(server.lines().subList(mark, server.mark()).stream().anyMatch(line -> line.contains("Ghost")),
                server.lines()::toString);
    }
}
