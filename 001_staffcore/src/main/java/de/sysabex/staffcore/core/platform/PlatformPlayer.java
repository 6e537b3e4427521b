package de.sysabex.staffcore.core.platform;

import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.item.InventorySnapshot;
import de.sysabex.staffcore.core.menu.ContainerView;
import de.sysabex.staffcore.core.menu.Menu;
import de.sysabex.staffcore.core.menu.ViewListener;
import de.sysabex.staffcore.core.world.GameMode;
import de.sysabex.staffcore.core.world.Position;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * A player on the platform. The capabilities below are optional; the defaults make an operation a
 * harmless no-op.
 */
public interface PlatformPlayer extends Sender {

    /** The player's unique identifier. */
    @Override
    UUID uniqueId();

    /** The player's network address as the server sees it, if known. */
    String address();

    /** Disconnects the player from the server with the given reason. */
    void kick(Component reason);

    /**
     * Sends the player a title and subtitle for the given fade in, stay and fade out times, in
     * ticks. A no-op when unsupported.
     */
    default void showTitle(final Component title, final Component subtitle, final int fadeInTicks,
                           final int stayTicks, final int fadeOutTicks) {}

    /**
     * The name of the proxy server the player is connected through, or {@code null} when not on a
     * proxied network.
     */
    default String currentServer() { return null; }

    /** Clears the title shown by {@link #showTitle}. */
    default void clearTitle() {}

    /** The player's current position on the server, or {@code null} when not available. */
    default Position position() { return null; }

    /**
     * Teleports the player to the target. Completes with {@code true} once the player is there,
     * and {@code false} when the move did not happen.
     *
     * <p>The base implementation always completes {@code false}.</p>
     */
    default CompletableFuture<Boolean> teleport(final Position target) {
        // The future is already complete when returned, so stages chained on it run at once on the
        // calling thread. A result of false tells callers the move did not happen, so nothing
        // should wait for the player to arrive.
        final CompletableFuture<Boolean> result = new CompletableFuture<>();
        result.complete(false);
        return result;
    }

    /** Sets the player's velocity. A no-op when unsupported. */
    default void setVelocity(final double x, final double y, final double z) {}

    /** The player's current game mode, or {@code null} when not available. */
    default GameMode gameMode() { return null; }

    /** Sets the player's game mode. A no-op when unsupported. */
    default void setGameMode(final GameMode mode) {}

    /** Whether the player is allowed to fly. */
    default boolean allowFlight() { return false; }

    /** Sets whether the player is allowed to fly. A no-op when unsupported. */
    default void setAllowFlight(final boolean allow) {}

    /** Whether the player is currently sneaking (crouching). */
    default boolean isSneaking() { return false; }

    /** Whether the player is currently sprinting. */
    default boolean isSprinting() { return false; }

    /** Whether the player is currently in flight. */
    default boolean isFlying() { return false; }

    /** Sets whether the player is in flight. A no-op when unsupported. */
    default void setFlying(final boolean flying) {}

    /** The player's current health. */
    default double health() { return 0; }

    /** The player's effective maximum health. */
    default double maxHealth() { return 0; }

    /** Sets the player's health. A no-op when unsupported. */
    default void setHealth(final double health) {}

    /** The player's current food level (hunger) in points. */
    default int foodLevel() { return 0; }

    /** Sets the player's food level. A no-op when unsupported. */
    default void setFoodLevel(final int food) {}

    /** The player's current saturation. */
    default float saturation() { return 0; }

    /** Sets the player's saturation. A no-op when unsupported. */
    default void setSaturation(final float saturation) {}

    /** Sends a message shown above the hotbar. */
    default void sendActionBar(final Component message) {}

    /** Plays the sound identified by {@code key} (a sound name) to this player only. */
    default void playSound(final String key, final float volume, final float pitch) {}

    /**
     * Spawns a particle of the given type at {@code at} for this player only; a no-op when the
     * particle type is unknown. Returns whether the particle was actually spawned.
     */
    default boolean spawnParticle(final String key, final Position at, final int count,
                                  final double offsetX, final double offsetY, final double offsetZ,
                                  final double speed) { return false; }

    /** Strikes the player with lightning for a visual effect only. */
    default void strikeLightningEffect() {}

    /** Plays the sound identified by {@code key} to every online player at once. */
    default void broadcastSound(final String key, final float volume, final float pitch) {}

    /**
     * Spawns a particle of the given type at {@code at} for every online player. A no-op when the
     * particle type is unknown. Returns whether the particle was spawned.
     */
    default boolean broadcastParticle(final String key, final Position at, final int count,
                                      final double offsetX, final double offsetY, final double offsetZ,
                                      final double speed) { return false; }

    /** Sets how far the player has fallen. A no-op when unsupported. */
    default void setFallDistance(final float distance) {}

    /** Sets the player's fire (burning) ticks. A no-op when unsupported. */
    default void setFireTicks(final int ticks) {}

    /** The player's connection ping, in milliseconds, or {@code -1} when unknown. */
    default int ping() { return -1; }

    /** Whether this player is still online. Defaults to true. */
    default boolean isOnline() { return true; }

    /**
     * Whether the current thread is this player's own server thread, where game operations on the
     * player must run. Defaults to true.
     */
    default boolean isOnPlayerThread() { return true; }

    /** Runs the task on the player's own thread; the default runs it inline. */
    default void runOnPlayerThread(final Runnable task) { task.run(); }

    /** The item in the given inventory slot, or {@code null} for an empty slot. */
    default GameItem item(final int slot) { return null; }

    /** Sets the item in the given inventory slot. {@code null} empties the slot. A no-op when unsupported. */
    default void setItem(final int slot, final GameItem item) {}

    /**
     * Gives an item to the player. Returns the overflow that could not be given, or {@code null}
     * when it all fit. The default gives nothing and returns the whole item.
     */
    default GameItem addItem(
            final GameItem item) { return item; }

    /** The hotbar slot the player is holding, or 0 when not available. */
    default int heldSlot() { return 0; }

    /** Sets the player's held hotbar slot. A no-op when unsupported. */
    default void setHeldSlot(final int slot) {}

    /** Empties the player's whole inventory. A no-op when unsupported. */
    default void clearInventory() {}

    /**
     * Captures the player's full inventory, or {@code null} when the platform cannot capture it.
     */
    default InventorySnapshot captureInventory() { return null; }

    /** Restores a captured inventory. A no-op when unsupported. */
    default void restoreInventory(final InventorySnapshot snapshot) {}

    /** The item on the player's cursor (the carried item of an open screen), or {@code null}. */
    default GameItem cursor() { return null; }

    /** Sets the item on the player's cursor. {@code null} empties it. A no-op when unsupported. */
    default void setCursor(final GameItem item) {}

    /** The number of slots in the player's ender chest, or 0 when not available. */
    default int enderChestSize() { return 0; }

    /** The ender chest item in the given slot, or {@code null} for an empty slot. */
    default GameItem enderChestItem(final int slot) { return null; }

    /** Sets the ender chest item in the given slot. {@code null} empties the slot. */
    default void setEnderChestItem(final int slot, final GameItem item) {}

    /**
     * Re-sends the inventory and cursor to the client, so a change made on the server side becomes
     * what the player sees. A no-op when unsupported.
     */
    default void updateInventory() {}

    /** Opens a container view for this player. {@code false} when it could not be opened. */
    default boolean openView(final ContainerView view) {
        // Without container support the answer is false rather than an exception. Callers learn
        // from the return value alone whether the view is showing.
        return false;
    }

    /**
     * Opens the given player's ender chest for this player, read-only when {@code readOnly} is set.
     * Clicks are routed through {@code listener}. {@code false} when it could not be opened.
     */
    default boolean openEnderChest(final PlatformPlayer owner, final boolean readOnly,
                                   final ViewListener listener) {
        // The owner, readOnly and listener arguments are ignored here. No click is ever routed to
        // the listener when this default is in place.
        return false;
    }

    /** Closes whichever custom inventory this player currently has open. */
    default void closeInventory() {}

    /** Opens a server menu for this player; {@code false} when the platform has no menu rendering. */
    default boolean openMenu(final Menu menu) {
        // A false result means no menu was opened. The menu is not kept or shown later, so a
        // caller that still needs to reach the player must use another way, such as chat.
        return false;
    }

    /**
     * The platform-native player object behind this one, or {@code null} where there is none. It is
     * typed {@code Object} so the core keeps no dependency on any platform API.
     */
    default Object handle() {
        // Code that casts the handle to a platform type must check for null first. This default
        // and any platform without a native object return null.
        return null;
    }
}
