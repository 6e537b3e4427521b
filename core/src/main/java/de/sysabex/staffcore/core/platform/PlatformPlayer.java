package de.sysabex.staffcore.core.platform;

import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.item.InventorySnapshot;
import de.sysabex.staffcore.core.menu.ContainerView;
import de.sysabex.staffcore.core.menu.Menu;
import de.sysabex.staffcore.core.menu.ViewListener;
import de.sysabex.staffcore.core.world.GameMode;
import de.sysabex.staffcore.core.world.Position;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

/**
 * Platform-neutral handle to a player. Methods changing the player's state
 * should run on the player's thread (see {@link #runOnPlayerThread}).
 */
public interface PlatformPlayer extends Sender {

    /**
     * Must be non-null for a player, because Sender.isPlayer() is true only for a non-null id.
     */
    @Override
    UUID uniqueId();

    /** The player's network address as the server sees it, if known. */
    String address();

    /** Disconnects the player from the server with the given reason. */
    void kick(Component reason);

    /**
     * Opens a platform-neutral menu. Returns {@code true} if it was opened.
     */
    default boolean openMenu(Menu menu) {
        // Nothing is opened by default, and the false tells the caller so.
        return false;
    }

    /**
     * The platform's native player object, if available.
     */
    default Object handle() {
        return null;
    }

    /**
     * Executes the task on the thread responsible for this player.
     */
    default void runOnPlayerThread(Runnable task) {
        // Runs the task inline on the caller's thread. A platform with per-player threads must
        // override this together with isOnPlayerThread.
        task.run();
    }

    /**
     * Shows title and subtitle with fade-in/stay/fade-out timing in ticks.
     */
    default void showTitle(Component title, Component subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
    }

    /**
     * Name of the current server on proxy platforms.
     *
     * @return {@code null} when not available
     */
    default String currentServer() {
        // Also null on platforms that are not proxies.
        return null;
    }

    /**
     * Removes the title.
     */
    default void clearTitle() {
    }

    /**
     * Current position ({@code null} if not available).
     */
    default Position position() {
        // Callers must handle null before using the position, for example as a teleport target.
        return null;
    }

    /**
     * Teleports the player; the future completes with {@code true} on success.
     */
    default CompletableFuture<Boolean> teleport(Position target) {
        // Completed with false when returned, so callbacks run immediately and no teleport
        // happens.
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        result.complete(false);
        return result;
    }

    /**
     * Sets the player's velocity.
     */
    default void setVelocity(double x, double y, double z) {
    }

    /**
     * Current game mode ({@code null} if not supported).
     */
    default GameMode gameMode() {
        return null;
    }

    /**
     * Sets the game mode.
     */
    default void setGameMode(GameMode mode) {
    }

    /**
     * {@code true} if flight is allowed.
     */
    default boolean allowFlight() {
        return false;
    }

    /**
     * Allows or forbids flight.
     */
    default void setAllowFlight(boolean allow) {
    }

    /**
     * {@code true} if the player is sneaking.
     */
    default boolean isSneaking() {
        return false;
    }

    /**
     * {@code true} if the player is sprinting.
     */
    default boolean isSprinting() {
        return false;
    }

    /**
     * {@code true} if the player is flying.
     */
    default boolean isFlying() {
        return false;
    }

    /**
     * Sets the flight state.
     */
    default void setFlying(boolean flying) {
    }

    /**
     * Current health ({@code 0} if not available).
     */
    default double health() {
        // With both health defaults, health() / maxHealth() is 0.0 / 0.0, which is NaN, not a
        // ratio.
        return 0;
    }

    /**
     * Maximum health ({@code 0} if not available).
     */
    default double maxHealth() {
        return 0;
    }

    /**
     * Sets the health.
     */
    default void setHealth(double health) {
    }

    /**
     * Food level ({@code 0} if not supported).
     */
    default int foodLevel() {
        // A default of 0 cannot be told apart from a real empty food bar.
        return 0;
    }

    /**
     * Sets the food level.
     */
    default void setFoodLevel(int food) {
    }

    /**
     * Saturation level ({@code 0} if not supported).
     */
    default float saturation() {
        return 0;
    }

    /**
     * Sets the saturation level.
     */
    default void setSaturation(float saturation) {
    }

    /**
     * Shows the message in the action bar.
     */
    default void sendActionBar(Component message) {
    }

    /**
     * Plays the sound with the given key to this player.
     */
    default void playSound(String key, float volume, float pitch) {
    }

    /**
     * Spawns particles for this player; {@code false} if not available.
     */
    default boolean spawnParticle(String key, Position at,
                                  int count, double offsetX, double offsetY, double offsetZ, double speed) {
        // False tells the caller no particles were sent.
        return false;
    }

    /**
     * Lightning effect at the player's location without damage.
     */
    default void strikeLightningEffect() {
    }

    /**
     * Plays the sound for other players around this player.
     */
    default void broadcastSound(String key, float volume, float pitch) {
    }

    /**
     * Spawns particles for other players around this player; {@code false} if not available.
     */
    default boolean broadcastParticle(String key, Position at,
                                      int count, double offsetX, double offsetY, double offsetZ, double speed) {
        return false;
    }

    /**
     * Sets the fall distance.
     */
    default void setFallDistance(float distance) {
    }

    /**
     * Fire time in ticks.
     */
    default void setFireTicks(int ticks) {
    }

    /**
     * Current latency in ms ({@code -1} when not available).
     */
    default int ping() {
        // -1 marks "unknown", distinct from a real 0 ms latency.
        return -1;
    }

    /**
     * {@code true} if the player is currently online.
     */
    default boolean isOnline() {
        // By default every handle reports online, even after the player left.
        return true;
    }

    /**
     * {@code true} if the caller is on the thread responsible for this player.
     */
    default boolean isOnPlayerThread() {
        // True matches runOnPlayerThread running tasks inline.
        return true;
    }

    /**
     * Gets the item in a slot.
     *
     * @return {@code null} when empty or not available
     */
    default GameItem item(int slot) {
        // Null covers both an empty slot and an unsupported inventory; callers cannot tell them
        // apart.
        return null;
    }

    /**
     * Puts an item into a slot.
     */
    default void setItem(int slot, GameItem item) {
    }

    /**
     * Adds an item to the inventory; returns what did not fit.
     */
    default GameItem addItem(GameItem item) {
        // Returns the whole item as leftover, meaning nothing fit.
        return item;
    }

    /**
     * Selected hotbar slot.
     */
    default int heldSlot() {
        // Always slot 0 by default, whatever the client holds.
        return 0;
    }

    /**
     * Selects the hotbar slot.
     */
    default void setHeldSlot(int slot) {
    }

    /**
     * Clears the inventory.
     */
    default void clearInventory() {
    }

    /**
     * Takes an inventory snapshot.
     */
    default InventorySnapshot captureInventory() {
        // Null by default; restoreInventory then has nothing to restore.
        return null;
    }

    /**
     * Restores a captured inventory.
     */
    default void restoreInventory(InventorySnapshot snapshot) {
    }

    /**
     * Item on the cursor ({@code null} if empty or not supported).
     */
    default GameItem cursor() {
        return null;
    }

    /**
     * Setzt das Item am Cursor.
     */
    default void setCursor(GameItem item) {
    }

    /**
     * Size of the ender chest ({@code 0} if not supported).
     */
    default int enderChestSize() {
        // A size of 0 means there are no valid ender chest slots to read or write.
        return 0;
    }

    /**
     * Gets the item in an ender chest slot.
     */
    default GameItem enderChestItem(int slot) {
        return null;
    }

    /**
     * Puts an item into an ender chest slot.
     */
    default void setEnderChestItem(int slot, GameItem item) {
    }

    /**
     * Sends the inventory to the client.
     */
    default void updateInventory() {
    }

    /**
     * Opens a container view; {@code true} if it was opened.
     */
    default boolean openView(ContainerView view) {
        // False tells the caller nothing was opened.
        return false;
    }

    /**
     * Opens the ender chest of {@code owner} for this player; {@code true} if it was opened.
     */
    default boolean openEnderChest(PlatformPlayer owner, boolean readOnly,
                                   ViewListener listener) {
        // False by default; the listener is never called.
        return false;
    }

    /**
     * Closes the open inventory.
     */
    default void closeInventory() {
    }
}
