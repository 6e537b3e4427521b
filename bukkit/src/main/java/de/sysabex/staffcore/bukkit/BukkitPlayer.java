/*
 * Wraps one Bukkit Player as a PlatformPlayer, adding state, inventory, effects and menus to the
 * messaging it inherits from BukkitSender. Most setters and effects are passed to
 * scheduler.runFor, so they run on the thread that owns the player and take effect after the call
 * returns. Getters and the inventory slot methods act directly on the calling thread. Components
 * are turned into section-sign strings by a static serializer that BukkitPlatform switches through
 * useHexColors. Titles and asynchronous teleports are reached reflectively, with fallbacks,
 * because servers differ in which methods they offer.
 */
package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.item.InventorySnapshot;
import de.sysabex.staffcore.core.menu.ContainerView;
import de.sysabex.staffcore.core.menu.Menu;
import de.sysabex.staffcore.core.menu.ViewListener;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.world.GameMode;
import de.sysabex.staffcore.core.world.Position;
import de.sysabex.staffcore.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;
import de.sysabex.staffcore.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import de.sysabex.staffcore.libs.kyori.adventure.title.Title;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

/** Bukkit player wrapper. */
final class BukkitPlayer extends BukkitSender implements PlatformPlayer {

    /**
     * Writes each hex colour as §x followed by six §-prefixed digits, a form that hex-capable
     * servers read. It is chosen when useHexColors(true) is called.
     */
    private static final LegacyComponentSerializer HEX = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();
    /**
     * Volatile, so a switch made on one thread is seen by serializations on other threads. The
     * default plain section serializer downsamples hex colours to the nearest named colour.
     */
    private static volatile LegacyComponentSerializer legacy =
            LegacyComponentSerializer.legacySection();

    private final Player player;
    private final BukkitScheduler scheduler;
    private final BukkitMenus menus;

    BukkitPlayer(Player player, BukkitAudiences audiences, BukkitScheduler scheduler, BukkitMenus menus) {
        super(player, audiences);
        this.player = player;
        this.scheduler = scheduler;
        this.menus = menus;
    }

    /**
     * Reports true unconditionally; any failure to open is left to BukkitMenus.
     */
    @Override
    public boolean openMenu(Menu menu) {
        menus.open(player, menu);
        return true;
    }

    @Override
    public UUID uniqueId() {
        return player.getUniqueId();
    }

    @Override
    public String address() {
        return address(player.getAddress());
    }

    @Override
    public Object handle() {
        return player;
    }

    @Override
    public void runOnPlayerThread(Runnable task) {
        scheduler.runFor(player, task);
    }

    @Override
    public void kick(Component reason) {
        // Serialized on the calling thread, so the scheduled task captures only the finished
        // string.
        String text = legacy(reason);
        scheduler.runFor(player, () -> player.kickPlayer(text));
    }

    static void useHexColors(boolean hex) {
        legacy = hex ? HEX : LegacyComponentSerializer.legacySection();
    }

    /** Serializes a component to legacy section-sign text. */
    static String legacy(Component component) {
        return legacy.serialize(component);
    }

    /** A null-safe host string: the host only, never host:port. */
    static String address(InetSocketAddress address) {
        if (address == null || address.getAddress() == null) {
            return "unknown";
        }
        return address.getAddress().getHostAddress();
    }

    /**
     * Both reflective sendTitle paths receive hex-form strings built here, regardless of
     * useHexColors. Only the Adventure fallback receives the original components. Nothing is
     * scheduled, so the title is sent from the calling thread.
     */
    @Override
    public void showTitle(Component title, Component subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
        LegacyComponentSerializer hex = LegacyComponentSerializer.builder()
                .character('§')
                .hexColors()
                .useUnusualXRepeatedCharacterHexFormat()
                .build();
        String titleText = hex.serialize(title);
        String subtitleText = hex.serialize(subtitle);
        // Tries the timed String sendTitle, then the two-argument one, then
        // falls back to Adventure.
        try {
            player.getClass()
                    .getMethod("sendTitle", String.class, String.class, int.class, int.class, int.class)
                    .invoke(player, titleText, subtitleText, fadeInTicks, stayTicks, fadeOutTicks);
            return;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        try {
            player.getClass().getMethod("sendTitle", String.class, String.class).invoke(player, titleText, subtitleText);
            return;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // Ticks are converted at 50 ms each, with long arithmetic, so fadeInTicks 10 becomes 500
        // ms and stayTicks 70 becomes 3500 ms.
        audiences.player(player).showTitle(Title.title(
                title,
                subtitle,
                Title.Times.times(
                        Duration.ofMillis(fadeInTicks * 50L),
                        Duration.ofMillis(stayTicks * 50L),
                        Duration.ofMillis(fadeOutTicks * 50L))));
    }

    @Override
    public void clearTitle() {
        try {
            // Uses resetTitle where the server has it; any reflective or runtime failure falls
            // back to Adventure's clearTitle.
            player.getClass().getMethod("resetTitle").invoke(player);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            audiences.player(player).clearTitle();
        }
    }

    @Override
    public Position position() {
        return BukkitWorld.position(player.getLocation());
    }

    /**
     * An offline player gets false at once, with nothing scheduled. Otherwise the future completes
     * inside the task: false when no Location could be built, and exceptionally on a runtime or
     * linkage failure rather than losing that error in the task.
     */
    @Override
    public CompletableFuture<Boolean> teleport(Position target) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        if (!player.isOnline()) {
            result.complete(false);
            return result;
        }
        // The Location is built on the player's owning thread too.
        scheduler.runFor(player, () -> {
            try {
                Location location = BukkitWorld.location(target, player.getWorld());
                if (location == null) {
                    result.complete(false);
                } else if (scheduler.regionized()) {
                    teleportAsync(location, result);
                } else {
                    result.complete(player.teleport(location));
                }
            } catch (RuntimeException | LinkageError ex) {
                result.completeExceptionally(ex);
            }
        });
        return result;
    }

    /**
     * Calls {@code Entity#teleportAsync} reflectively, since not every
     * supported API has it.
     */
    private void teleportAsync(Location location, CompletableFuture<Boolean> result) {
        // Bridges the server's own future into result, turning null or false into false. If the
        // method is missing or the call fails, it teleports synchronously instead, and if that
        // also throws, the first failure is attached as suppressed.
        try {
            Method method = Entity.class.getMethod("teleportAsync", Location.class);
            @SuppressWarnings("unchecked")
            CompletableFuture<Boolean> future =
                    (CompletableFuture<Boolean>) method.invoke(player, location);
            future.whenComplete((ok, error) -> {
                if (error != null) {
                    result.completeExceptionally(error);
                } else {
                    result.complete(Boolean.TRUE.equals(ok));
                }
            });
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Fall back to the synchronous teleport.
            try {
                result.complete(player.teleport(location));
            } catch (RuntimeException inner) {
                inner.addSuppressed(ex);
                result.completeExceptionally(inner);
            }
        }
    }

    @Override
    public void setVelocity(double x, double y, double z) {
        scheduler.runFor(player, () -> player.setVelocity(new Vector(x, y, z)));
    }

    @Override
    public GameMode gameMode() {
        return BukkitWorld.gameMode(player.getGameMode());
    }

    @Override
    public void setGameMode(GameMode mode) {
        org.bukkit.GameMode bukkit = BukkitWorld.bukkitGameMode(mode);
        if (bukkit != null) {
            scheduler.runFor(player, () -> player.setGameMode(bukkit));
        }
    }

    @Override
    public boolean allowFlight() {
        return player.getAllowFlight();
    }

    @Override
    public void setAllowFlight(boolean allow) {
        scheduler.runFor(player, () -> player.setAllowFlight(allow));
    }

    @Override
    public boolean isSneaking() {
        return player.isSneaking();
    }

    @Override
    public boolean isSprinting() {
        return player.isSprinting();
    }

    @Override
    public boolean isFlying() {
        return player.isFlying();
    }

    @Override
    public void setFlying(boolean flying) {
        scheduler.runFor(player, () -> {
            // Flying is only switched on where flight is allowed.
            if (!flying || player.getAllowFlight()) {
                player.setFlying(flying);
            }
        });
    }

    @Override
    public double health() {
        return player.getHealth();
    }

    @Override
    public double maxHealth() {
        return BukkitWorld.maxHealth(player);
    }

    @Override
    public void setHealth(double health) {
        // Clamped on the owning thread to the range 0 to the current maximum: with a maximum of
        // 20, a request of 25 sets 20 and a request of -3 sets 0.
        scheduler.runFor(player, () -> player.setHealth(Math.max(0, Math.min(health, BukkitWorld.maxHealth(player)))));
    }

    @Override
    public int foodLevel() {
        return player.getFoodLevel();
    }

    @Override
    public void setFoodLevel(int food) {
        // Clamped to 0..20, so 25 sets 20 and -4 sets 0.
        scheduler.runFor(player, () -> player.setFoodLevel(Math.max(0, Math.min(20, food))));
    }

    @Override
    public float saturation() {
        return player.getSaturation();
    }

    @Override
    public void setSaturation(float saturation) {
        // Only the lower bound is enforced; a negative value becomes 0.
        scheduler.runFor(player, () -> player.setSaturation(Math.max(0, saturation)));
    }

    @Override
    public void sendActionBar(Component message) {
        audiences.player(player).sendActionBar(message);
    }

    @Override
    public void playSound(String key, float volume, float pitch) {
        scheduler.runFor(player, () -> player.playSound(player.getLocation(), key, volume, pitch));
    }

    @Override
    public boolean spawnParticle(String key, Position at, int count, double offsetX, double offsetY,
                                 double offsetZ, double speed) {
        // An unsupported key returns false without scheduling; true means only that the particle
        // was scheduled.
        if (!BukkitWorld.particleSupported(key)) {
            return false;
        }
        scheduler.runFor(player, () -> BukkitWorld.spawnParticle(player, key, at, count, offsetX, offsetY, offsetZ, speed));
        return true;
    }

    @Override
    public void strikeLightningEffect() {
        scheduler.runFor(player, () -> player.getWorld().strikeLightningEffect(player.getLocation()));
    }

    @Override
    public void broadcastSound(String key, float volume, float pitch) {
        scheduler.runFor(player, () -> BukkitWorld.broadcastSound(player.getLocation(), key, volume, pitch));
    }

    @Override
    public boolean broadcastParticle(String key, Position at, int count, double offsetX, double offsetY,
                                     double offsetZ, double speed) {
        // Same contract as spawnParticle, but the particle is spawned through the player's world
        // rather than for this player.
        if (!BukkitWorld.broadcastParticleSupported(key)) {
            return false;
        }
        scheduler.runFor(player, () -> BukkitWorld.broadcastParticle(player.getWorld(), key, at, count, offsetX, offsetY,
                offsetZ, speed));
        return true;
    }

    @Override
    public void setFallDistance(float distance) {
        scheduler.runFor(player, () -> player.setFallDistance(distance));
    }

    @Override
    public void setFireTicks(int ticks) {
        scheduler.runFor(player, () -> player.setFireTicks(ticks));
    }

    @Override
    public int ping() {
        return BukkitWorld.ping(player);
    }

    @Override
    public boolean isOnline() {
        return player.isOnline();
    }

    @Override
    public boolean isOnPlayerThread() {
        return scheduler.owns(player);
    }

    // Slots 0-35 are the main inventory, 36-39 boots to helmet, 40 the off hand.
    @Override
    public GameItem item(int slot) {
        PlayerInventory inventory = player.getInventory();
        // Any slot below 0 or above 40 yields null.
        return switch (slot) {
            case 36 -> BukkitItems.wrap(inventory.getBoots());
            case 37 -> BukkitItems.wrap(inventory.getLeggings());
            case 38 -> BukkitItems.wrap(inventory.getChestplate());
            case 39 -> BukkitItems.wrap(inventory.getHelmet());
            case 40 -> BukkitItems.wrap(BukkitWorld.offHand(inventory));
            default -> slot >= 0 && slot < 36 ? BukkitItems.wrap(inventory.getItem(slot)) : null;
        };
    }

    @Override
    public void setItem(int slot, GameItem item) {
        PlayerInventory inventory = player.getInventory();
        ItemStack stack = BukkitItems.stack(item);
        // Writes happen on the calling thread; a slot outside 0..40 is ignored without error.
        switch (slot) {
            case 36 -> inventory.setBoots(stack);
            case 37 -> inventory.setLeggings(stack);
            case 38 -> inventory.setChestplate(stack);
            case 39 -> inventory.setHelmet(stack);
            case 40 -> BukkitWorld.offHand(inventory, stack);
            default -> {
                if (slot >= 0 && slot < 36) {
                    inventory.setItem(slot, stack);
                }
            }
        }
    }

    @Override
    public GameItem addItem(GameItem item) {
        if (item == null) {
            return null;
        }
        // Bukkit's leftover map is keyed by argument index, and only one stack is passed, so there
        // is at most one entry. The method returns null when everything fit, otherwise the part
        // that did not.
        Map<Integer, ItemStack> left = player.getInventory().addItem(BukkitItems.stack(item));
        return left.isEmpty() ? null : BukkitItems.wrap(left.values().iterator().next());
    }

    @Override
    public int heldSlot() {
        return player.getInventory().getHeldItemSlot();
    }

    @Override
    public void setHeldSlot(int slot) {
        // Only hotbar slots 0..8 are accepted; any other value leaves the held slot unchanged.
        if (slot >= 0 && slot <= 8) {
            player.getInventory().setHeldItemSlot(slot);
        }
    }

    @Override
    public void clearInventory() {
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        // Armour and off hand are emptied explicitly, besides clear(); the new array keeps the
        // current armour length with every entry null.
        inventory.setArmorContents(new ItemStack[inventory.getArmorContents().length]);
        BukkitWorld.offHand(inventory, null);
    }

    @Override
    public InventorySnapshot captureInventory() {
        // 41 entries: 36 main slots, 4 armour slots and the off hand, using the same numbering as
        // item(int).
        GameItem[] items = new GameItem[41];
        for (int slot = 0; slot < items.length; slot++) {
            items[slot] = item(slot);
        }
        return new InventorySnapshot(items, heldSlot(), player.getLevel(), player.getExp());
    }

    @Override
    public void restoreInventory(InventorySnapshot snapshot) {
        // Clearing first ensures that slots empty in the snapshot end up empty; null entries are
        // skipped. The client is resynced once, after the held slot, level and experience have
        // been restored.
        clearInventory();
        for (int slot = 0; slot < 41; slot++) {
            GameItem item = snapshot.item(slot);
            if (item != null) {
                setItem(slot, item);
            }
        }
        setHeldSlot(snapshot.heldSlot());
        player.setLevel(snapshot.level());
        player.setExp(snapshot.exp());
        updateInventory();
    }

    @Override
    public GameItem cursor() {
        return BukkitItems.wrap(player.getItemOnCursor());
    }

    @Override
    public void setCursor(GameItem item) {
        player.setItemOnCursor(BukkitItems.stack(item));
    }

    @Override
    public int enderChestSize() {
        return player.getEnderChest().getSize();
    }

    @Override
    public GameItem enderChestItem(int slot) {
        return BukkitItems.wrap(player.getEnderChest().getItem(slot));
    }

    @Override
    public void setEnderChestItem(int slot, GameItem item) {
        player.getEnderChest().setItem(slot, BukkitItems.stack(item));
    }

    @Override
    public void updateInventory() {
        // Resends the inventory to the client; any runtime or linkage failure is ignored.
        try {
            player.updateInventory();
        } catch (RuntimeException | LinkageError ignored) {
            // Best effort only.
        }
    }

    @Override
    public boolean openView(ContainerView view) {
        return menus.openView(this, view);
    }

    @Override
    public boolean openEnderChest(PlatformPlayer owner, boolean readOnly, ViewListener listener) {
        // Returns false without asking the menus when the owner's handle is not a Bukkit Player.
        return owner.handle() instanceof Player other && menus.openEnderChest(this, other, readOnly, listener);
    }

    @Override
    public void closeInventory() {
        // Closing goes through BukkitMenus rather than calling Bukkit directly.
        menus.close(player);
    }
}
