// Stand-in for a Bukkit player on the stand-in server: permissions and op, inventory with armour
// and off hand, ender chest, game mode, flight, health, food, location, windows, titles and kicks.
// What the player receives is printed with the player's name in front.
package de.sysabex.standin.bukkit;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public final class StandinPlayer implements Player, InventoryHolder {

    private final StandinServer server;
    private final String name;
    private final UUID uniqueId;
    private final InetSocketAddress address;
    private final StandinInventory.Players inventory = new StandinInventory.Players(this);
    private final StandinInventory enderChest;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile Location location;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile boolean sneaking;
    private volatile boolean sprinting;
    private volatile double health = 20;
    private volatile int food = 20;
    private volatile float saturation = 5;
    private volatile int level;
    private volatile float exp;
    private volatile ItemStack cursor;
    private volatile InventoryView openView;

    StandinPlayer(final StandinServer server, final String name, final UUID uniqueId, final InetSocketAddress address,
                  final Location spawn) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.address = address;
        this.location = spawn;
        this.enderChest = new StandinInventory(this, 27, "Ender Chest");
    }

    void goOffline() {
        online = false;
    }

    /** Sets a permission explicitly; null removes it again. */
    public void setPermission(final String node, final Boolean value) {
        if (value == null) {
            permissions.remove(node);
        } else {
            permissions.put(node, value);
        }
    }

    public void setOp(final boolean value) {
        this.op = value;
    }

    public void setSneaking(final boolean value) {
        this.sneaking = value;
    }

    public void setSprinting(final boolean value) {
        this.sprinting = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public void sendMessage(final String message) {
        server.print(name, message);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isPermissionSet(final String permission) {
        return permissions.containsKey(permission);
    }

    /** An explicit setting wins; otherwise the plugin.yml default, and op for undeclared permissions. */
    @Override
    public boolean hasPermission(final String permission) {
        final Boolean set = permissions.get(permission);
        if (set != null) {
            return set;
        }
        switch (server.permissionDefault(permission)) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }

    @Override
    public void kickPlayer(final String message) {
        server.kick(this, message);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Fires a PlayerTeleportEvent and moves the player unless it is cancelled. */
    @Override
    public boolean teleport(final Location target) {
        final PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), target.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        location = event.getTo().clone();
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(final Location target) {
        // Completes at once with the result of the synchronous teleport, while Paper's
        // teleportAsync may complete later, after chunks load.
        return CompletableFuture.completedFuture(server.scheduler().sync(() -> teleport(target)));
    }

    /** Sets the location without events, as movement itself does. */
    public void setLocation(final Location target) {
        location = target.clone();
    }

    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> server.scheduler().runForEntity(plugin, this, task, retired);
    }

    @Override
    public void setVelocity(final Vector velocity) {
        // Only prints the vector, while Bukkit changes the player's motion.
        server.print(name, "[velocity] " + velocity);
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(final boolean flight) {
        allowFlight = flight;
        if (!flight) {
            flying = false;
        }
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(final boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(final double value) {
        if (value < 0 || value > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth());
        }
        health = value;
    }

    @Override
    public double getMaxHealth() {
        // Fixed at 20 here, while Bukkit reads the player's max health attribute.
        return 20;
    }

    @Override
    public int getFoodLevel() {
        return food;
    }

    @Override
    public void setFoodLevel(final int value) {
        food = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(final float value) {
        saturation = value;
    }

    /**
     * Ignores the distance, while Bukkit sets the player's fall distance.
     */
    @Override
    public void setFallDistance(final float distance) {
    }

    /**
     * Ignores the ticks, while Bukkit sets the player on fire for that long.
     */
    @Override
    public void setFireTicks(final int ticks) {
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(final int value) {
        level = value;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(final float value) {
        exp = value;
    }

    @Override
    public void playSound(final Location at, final String sound, final float volume, final float pitch) {
        server.print(name, "[sound] " + sound);
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public boolean canSee(final Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    @Override
    public void hidePlayer(final Player player) {
        hidden.add(player.getUniqueId());
    }

    @Override
    public void showPlayer(final Player player) {
        hidden.remove(player.getUniqueId());
    }

    /**
     * The plugin is ignored, so one showPlayer call from any plugin undoes hiding by all of them.
     * Bukkit keeps a player hidden until every plugin that hid it shows it again.
     */
    @Override
    public void hidePlayer(final Plugin plugin, final Player player) {
        hidePlayer(player);
    }

    @Override
    public void showPlayer(final Plugin plugin, final Player player) {
        showPlayer(player);
    }

    @Override
    public String getLocale() {
        // Fixed, while Bukkit reports the locale the client sent.
        return "en_us";
    }

    @Override
    public int getPing() {
        // Always 0, while Bukkit reports the player's measured latency.
        return 0;
    }

    @Override
    public void sendTitle(final String title, final String subtitle, final int fadeIn, final int stay,
                          final int fadeOut) {
        server.print(name, "[title] " + title + " | " + subtitle);
    }

    @Override
    public void resetTitle() {
        server.print(name, "[title cleared]");
    }

    @Override
    public Spigot spigot() {
        return new Spigot();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    /** Closes the open window first, then shows the inventory and prints its title and items. */
    @Override
    public InventoryView openInventory(final Inventory top) {
        closeInventory();
        final String title = top instanceof StandinInventory ? ((StandinInventory) top).title() : "Chest";
        openView = new InventoryView(this, top, title);
        server.print(name, "[window] " + title + (top instanceof StandinInventory
                ? ": " + ((StandinInventory) top).describe() : ""));
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        final InventoryView view = openView;
        return view != null ? view : new InventoryView(this, inventory, "Inventory");
    }

    /** The open window, null while none is open. */
    public InventoryView openWindow() {
        return openView;
    }

    @Override
    public void closeInventory() {
        final InventoryView view = openView;
        if (view == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        openView = null;
        server.print(name, "[window closed] " + view.getTitle());
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    @Override
    public void setItemOnCursor(final ItemStack item) {
        cursor = item;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(final GameMode mode) {
        gameMode = mode;
    }

    @Override
    public String toString() {
        return "StandinPlayer{" + name + "}";
    }
}
