/*
 * Bridges Bukkit server events onto the core game event bus, adding Bukkit listeners lazily when
 * the core reports a first handler for an event type at some priority. firstHandler maps each core
 * type to one or more Bukkit event class names. listen loads each class by name and registers an
 * executor at the matching Bukkit priority that hands every delivered event to a Translator.
 * Translators wrap players through the platform, build the core event and fire it at that
 * priority; cancellable ones go through fireCancellable, which carries the cancelled flag both
 * ways. The shared registered set keeps each class and priority pair from being registered twice,
 * and reflection plus LinkageError handling let absent classes or methods skip the event or fall
 * back to a default.
 */
package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.event.game.BlockBreakEvent;
import de.sysabex.staffcore.core.event.game.BlockPlaceEvent;
import de.sysabex.staffcore.core.event.game.CommandEvent;
import de.sysabex.staffcore.core.event.game.DamageEvent;
import de.sysabex.staffcore.core.event.game.DeathEvent;
import de.sysabex.staffcore.core.event.game.EntityTargetEvent;
import de.sysabex.staffcore.core.event.game.EventPriority;
import de.sysabex.staffcore.core.event.game.FoodLevelChangeEvent;
import de.sysabex.staffcore.core.event.game.GameEvent;
import de.sysabex.staffcore.core.event.game.GameEvents;
import de.sysabex.staffcore.core.event.game.HeldItemChangeEvent;
import de.sysabex.staffcore.core.event.game.InventoryClickEvent;
import de.sysabex.staffcore.core.event.game.ItemDropEvent;
import de.sysabex.staffcore.core.event.game.ItemPickupEvent;
import de.sysabex.staffcore.core.event.game.JoinMessageEvent;
import de.sysabex.staffcore.core.event.game.PlayerInteractEntityEvent;
import de.sysabex.staffcore.core.event.game.PlayerInteractEvent;
import de.sysabex.staffcore.core.event.game.PlayerMoveEvent;
import de.sysabex.staffcore.core.event.game.PlayerTeleportEvent;
import de.sysabex.staffcore.core.event.game.QuitMessageEvent;
import de.sysabex.staffcore.core.event.game.RespawnEvent;
import de.sysabex.staffcore.core.event.game.SneakToggleEvent;
import de.sysabex.staffcore.core.event.game.SprintToggleEvent;
import de.sysabex.staffcore.core.event.game.SwapHandItemsEvent;
import de.sysabex.staffcore.core.event.game.SwingEvent;
import de.sysabex.staffcore.core.event.game.WorldChangeEvent;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.world.Hand;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.PlayerBucketEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.plugin.Plugin;

final class BukkitGameEvents implements Listener, GameEvents.RegistrationListener {
    private final Plugin plugin;
    private final BukkitPlatform platform;
    private final GameEvents events;
    private final PluginLogger logger;
    /**
     * Keys are the Bukkit class name, '@' and the core priority; the concurrent set's add is an
     * atomic check-and-insert, so two callers racing for the same pair register only one executor.
     */
    private final Set<String> registered = ConcurrentHashMap.newKeySet();

    BukkitGameEvents(Plugin plugin, BukkitPlatform platform, GameEvents events, PluginLogger logger) {
        this.plugin = plugin;
        this.platform = platform;
        this.events = events;
        this.logger = logger;
    }

    @Override
    public void firstHandler(Class<? extends GameEvent> type, EventPriority priority) {
        if (type == PlayerMoveEvent.class) {
            listen("org.bukkit.event.player.PlayerMoveEvent", priority, this::move);
        } else if (type == PlayerTeleportEvent.class) {
            listen("org.bukkit.event.player.PlayerTeleportEvent", priority, this::teleport);
        } else if (type == BlockBreakEvent.class) {
            listen("org.bukkit.event.block.BlockBreakEvent", priority, (bukkitEvent, level) -> {
                var event = (org.bukkit.event.block.BlockBreakEvent) bukkitEvent;
                fireCancellable(event, new BlockBreakEvent(platform.wrap(event.getPlayer()), BukkitWorld.block(event.getBlock()),
                        BukkitWorld.blockType(event.getBlock())), level);
            });
        } else if (type == BlockPlaceEvent.class) {
            listen("org.bukkit.event.block.BlockPlaceEvent", priority, (bukkitEvent, level) -> {
                var event = (org.bukkit.event.block.BlockPlaceEvent) bukkitEvent;
                fireCancellable(event, new BlockPlaceEvent(platform.wrap(event.getPlayer()), BukkitWorld.block(event.getBlockPlaced()),
                        BukkitWorld.blockType(event.getBlockPlaced())), level);
            });
        } else if (type == PlayerInteractEvent.class) {
            // Bucket empty and fill are reported as right-clicks on the clicked block, so core
            // handlers see them as ordinary interactions.
            listen("org.bukkit.event.player.PlayerInteractEvent", priority, this::interact);
            listen("org.bukkit.event.player.PlayerBucketEmptyEvent", priority, this::bucket);
            listen("org.bukkit.event.player.PlayerBucketFillEvent", priority, this::bucket);
        } else if (type == PlayerInteractEntityEvent.class) {
            // The boolean is the core event's secondary flag: false for plain entity interaction,
            // true for at-entity clicks and armor stand manipulation, which interactEntity reads
            // through the PlayerInteractEntityEvent type.
            listen("org.bukkit.event.player.PlayerInteractEntityEvent", priority, (event, level) -> interactEntity(event, level, false));
            listen("org.bukkit.event.player.PlayerInteractAtEntityEvent", priority, (event, level) -> interactEntity(event, level, true));
            listen("org.bukkit.event.player.PlayerArmorStandManipulateEvent", priority, (event, level) -> interactEntity(event, level, true));
        } else if (type == DamageEvent.class) {
            listen("org.bukkit.event.entity.EntityDamageEvent", priority, this::damage);
        } else if (type == EntityTargetEvent.class) {
            listen("org.bukkit.event.entity.EntityTargetEvent", priority, (bukkitEvent, level) -> {
                var event = (org.bukkit.event.entity.EntityTargetEvent) bukkitEvent;
                if (event.getTarget() instanceof Player target) {
                    fireCancellable(event, new EntityTargetEvent(platform.wrap(target), event.getEntity().getUniqueId()), level);
                }
            });
        } else if (type == ItemDropEvent.class) {
            listen("org.bukkit.event.player.PlayerDropItemEvent", priority, (bukkitEvent, level) -> {
                var event = (PlayerDropItemEvent) bukkitEvent;
                fireCancellable(event, new ItemDropEvent(platform.wrap(event.getPlayer())), level);
            });
        } else if (type == ItemPickupEvent.class) {
            // prefer EntityPickupItemEvent and only fall back when it cannot be listened to.
            if (!listen("org.bukkit.event.entity.EntityPickupItemEvent", priority, this::pickup)) {
                // Reached when the preferred event class is absent or registration failed, so the
                // older player-only event is used instead.
                listen("org.bukkit.event.player.PlayerPickupItemEvent", priority, this::pickup);
            }
        } else if (type == InventoryClickEvent.class) {
            // One translator serves both clicks and drags through their shared
            // InventoryInteractEvent type; non-player clickers are ignored.
            Translator click = (bukkitEvent, level) -> {
                var event = (InventoryInteractEvent) bukkitEvent;
                if (event.getWhoClicked() instanceof Player player) {
                    fireCancellable(event, new InventoryClickEvent(platform.wrap(player)), level);
                }
            };
            listen("org.bukkit.event.inventory.InventoryClickEvent", priority, click);
            listen("org.bukkit.event.inventory.InventoryDragEvent", priority, click);
        } else if (type == CommandEvent.class) {
            listen("org.bukkit.event.player.PlayerCommandPreprocessEvent", priority, (bukkitEvent, level) -> {
                var event = (PlayerCommandPreprocessEvent) bukkitEvent;
                fireCancellable(event, new CommandEvent(platform.wrap(event.getPlayer()), event.getMessage()), level);
            });
        } else if (type == JoinMessageEvent.class) {
            listen("org.bukkit.event.player.PlayerJoinEvent", priority, (bukkitEvent, level) -> {
                var event = (PlayerJoinEvent) bukkitEvent;
                // cancelling the core event suppresses the join message.
                if (events.fire(new JoinMessageEvent(platform.wrap(event.getPlayer())), level).isCancelled()) {
                    event.setJoinMessage(null);
                }
            });
        } else if (type == QuitMessageEvent.class) {
            listen("org.bukkit.event.player.PlayerQuitEvent", priority, (bukkitEvent, level) -> {
                var event = (PlayerQuitEvent) bukkitEvent;
                // Like the join branch, a cancelled core event clears the quit message.
                if (events.fire(new QuitMessageEvent(platform.wrap(event.getPlayer())), level).isCancelled()) {
                    event.setQuitMessage(null);
                }
            });
        } else if (type == WorldChangeEvent.class) {
            listen("org.bukkit.event.player.PlayerChangedWorldEvent", priority, (bukkitEvent, level) -> {
                var event = (PlayerChangedWorldEvent) bukkitEvent;
                // The old world name comes from the Bukkit event, the new one from the world the
                // player is in when the event runs.
                events.fire(new WorldChangeEvent(platform.wrap(event.getPlayer()), event.getFrom().getName(),
                        event.getPlayer().getWorld().getName()), level);
            });
        } else if (type == DeathEvent.class) {
            listen("org.bukkit.event.entity.PlayerDeathEvent", priority, (bukkitEvent, level) -> {
                var event = (PlayerDeathEvent) bukkitEvent;
                // the core event decides whether drops and experience are cleared.
                if (events.fire(new DeathEvent(platform.wrap(event.getEntity())), level).dropsCleared()) {
                    // Both the item drops and the dropped experience are cleared, so the death
                    // leaves nothing behind.
                    event.getDrops().clear();
                    event.setDroppedExp(0);
                }
            });
        } else if (type == RespawnEvent.class) {
            listen("org.bukkit.event.player.PlayerRespawnEvent", priority, (bukkitEvent, level) -> {
                var event = (PlayerRespawnEvent) bukkitEvent;
                // Respawn is fired plainly; the core event's result is not written back to the
                // Bukkit event.
                events.fire(new RespawnEvent(platform.wrap(event.getPlayer()), BukkitWorld.position(event.getRespawnLocation())), level);
            });
        } else if (type == FoodLevelChangeEvent.class) {
            listen("org.bukkit.event.entity.FoodLevelChangeEvent", priority, (bukkitEvent, level) -> {
                var event = (org.bukkit.event.entity.FoodLevelChangeEvent) bukkitEvent;
                if (event.getEntity() instanceof Player player) {
                    fireCancellable(event, new FoodLevelChangeEvent(platform.wrap(player)), level);
                }
            });
        } else if (type == SwapHandItemsEvent.class) {
            // The event is handled through the Cancellable and PlayerEvent types only, so the swap
            // event class itself is never referenced here.
            listen("org.bukkit.event.player.PlayerSwapHandItemsEvent", priority, (bukkitEvent, level) ->
                    fireCancellable((Cancellable) bukkitEvent,
                            new SwapHandItemsEvent(platform.wrap(((PlayerEvent) bukkitEvent).getPlayer())), level));
        } else if (type == HeldItemChangeEvent.class) {
            listen("org.bukkit.event.player.PlayerItemHeldEvent", priority, (bukkitEvent, level) -> {
                var event = (PlayerItemHeldEvent) bukkitEvent;
                fireCancellable(event, new HeldItemChangeEvent(platform.wrap(event.getPlayer()), event.getPreviousSlot(), event.getNewSlot()), level);
            });
        } else if (type == SwingEvent.class) {
            // Swings are fired without syncing any cancelled state back to Bukkit.
            listen("org.bukkit.event.player.PlayerAnimationEvent", priority, (bukkitEvent, level) ->
                    events.fire(new SwingEvent(platform.wrap(((PlayerEvent) bukkitEvent).getPlayer())), level));
        } else if (type == SneakToggleEvent.class) {
            listen("org.bukkit.event.player.PlayerToggleSneakEvent", priority, (bukkitEvent, level) -> {
                var event = (PlayerToggleSneakEvent) bukkitEvent;
                events.fire(new SneakToggleEvent(platform.wrap(event.getPlayer()), event.isSneaking()), level);
            });
        } else if (type == SprintToggleEvent.class) {
            listen("org.bukkit.event.player.PlayerToggleSprintEvent", priority, (bukkitEvent, level) -> {
                var event = (PlayerToggleSprintEvent) bukkitEvent;
                events.fire(new SprintToggleEvent(platform.wrap(event.getPlayer()), event.isSprinting()), level);
            });
        } else {
            // Reached for core types with no Bukkit counterpart in the branches above; no listener
            // is added.
            logger.debug("Game event " + type.getSimpleName() + " is not available on Bukkit");
        }
    }

    /**
     * Syncs cancellation by hand rather than through fireCancellable, because a cancelled move may
     * still keep its rotation. Example: from (10, 64, 10, yaw 0) to (11, 64, 10, yaw 90),
     * cancelled with keepsRotation, sets the destination to (10, 64, 10, yaw 90) with the new
     * pitch.
     */
    private void move(Event bukkitEvent, EventPriority level) {
        var event = (org.bukkit.event.player.PlayerMoveEvent) bukkitEvent;
        if (event instanceof org.bukkit.event.player.PlayerTeleportEvent) {
            return; // a teleport is reported as a teleport, not as a move
        }
        Location to = event.getTo();
        // A move with no destination is not reported.
        if (to == null) {
            return;
        }
        Location from = event.getFrom();
        var move = new PlayerMoveEvent(platform.wrap(event.getPlayer()),
                BukkitWorld.position(from), BukkitWorld.position(to));
        // The core event starts with Bukkit's current state, so a move already cancelled by
        // another plugin reaches core handlers as cancelled.
        boolean before = event.isCancelled();
        move.setCancelled(before);
        events.fire(move, level);
        // In this branch the Bukkit cancelled flag is left as it was; when it was not cancelled,
        // the player stays in place but turns.
        if (move.isCancelled() && move.keepsRotation()) {
            // stay at the start position but let the new rotation through
            Location merged = from.clone();
            merged.setYaw(to.getYaw());
            merged.setPitch(to.getPitch());
            event.setTo(merged);
        } else if (move.isCancelled() != before) {
            event.setCancelled(move.isCancelled());
        }
    }

    private void teleport(Event bukkitEvent, EventPriority level) {
        var event = (org.bukkit.event.player.PlayerTeleportEvent) bukkitEvent;
        fireCancellable(event, new PlayerTeleportEvent(platform.wrap(event.getPlayer()),
                BukkitWorld.position(event.getFrom()), BukkitWorld.position(event.getTo())), level);
    }

    /**
     * Maps the Bukkit action to the core enum by constant name; a Bukkit action with no same-named
     * core constant makes valueOf throw, and the event is dropped.
     */
    private void interact(Event bukkitEvent, EventPriority level) {
        var event = (org.bukkit.event.player.PlayerInteractEvent) bukkitEvent;
        PlayerInteractEvent.Action action;
        try {
            action = PlayerInteractEvent.Action.valueOf(event.getAction().name());
        } catch (IllegalArgumentException ex) {
            return; // actions the core does not know
        }
        fireCancellable(event, new PlayerInteractEvent(platform.wrap(event.getPlayer()), action,
                BukkitWorld.block(event.getClickedBlock()), hand(bukkitEvent)), level);
    }

    /**
     * Bucket events always become RIGHT_CLICK_BLOCK interactions on the bucket's clicked block.
     */
    private void bucket(Event bukkitEvent, EventPriority level) {
        var event = (PlayerBucketEvent) bukkitEvent;
        fireCancellable(event, new PlayerInteractEvent(platform.wrap(event.getPlayer()),
                PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK, BukkitWorld.block(event.getBlockClicked()),
                hand(bukkitEvent)), level);
    }

    /**
     * The interacted entity's UUID is always passed; a wrapped player is passed only when that
     * entity is a player, otherwise null.
     */
    private void interactEntity(Event bukkitEvent, EventPriority level, boolean secondary) {
        var event = (org.bukkit.event.player.PlayerInteractEntityEvent) bukkitEvent;
        Entity interacted = event.getRightClicked();
        fireCancellable(event, new PlayerInteractEntityEvent(platform.wrap(event.getPlayer()), interacted.getUniqueId(),
                interacted instanceof Player target ? platform.wrap(target) : null,
                hand(bukkitEvent), secondary), level);
    }

    /**
     * Fires only when a player is on at least one side. Example: a skeleton's arrow hitting a
     * player gives a victim and no attacker; a player's arrow hitting a zombie gives an attacker
     * and no victim; a zombie hitting a zombie fires nothing.
     */
    private void damage(Event bukkitEvent, EventPriority level) {
        var event = (EntityDamageEvent) bukkitEvent;
        Player victim = event.getEntity() instanceof Player player ? player : null;
        Player attacker = null;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Entity damager = byEntity.getDamager();
            if (damager instanceof Projectile projectile) {
                // unwrap the shooter; older APIs may lack a compatible getShooter().
                try {
                    Object shooter = projectile.getShooter();
                    if (shooter instanceof Entity living) {
                        // The shooter replaces the projectile as damager only when it is an
                        // entity; otherwise the projectile stays the damager and is not a player.
                        damager = living;
                    }
                } catch (LinkageError ignored) {
                }
            }
            if (damager instanceof Player player) {
                attacker = player;
            }
        }
        if (victim == null && attacker == null) {
            return; // no player involved
        }
        fireCancellable(event, new DamageEvent(
                victim == null ? null : platform.wrap(victim),
                attacker == null ? null : platform.wrap(attacker),
                event.getDamage(), finalDamage(event)), level);
    }

    /**
     * NoSuchMethodError is a LinkageError, so a missing getFinalDamage falls back to the raw
     * damage and both values passed to DamageEvent are equal.
     */
    private static double finalDamage(EntityDamageEvent event) {
        try {
            return event.getFinalDamage();
        } catch (LinkageError ex) {
            return event.getDamage(); // older APIs have no getFinalDamage()
        }
    }

    /**
     * Used for both pickup classes; events picked up by a non-player, such as a mob via
     * EntityPickupItemEvent, are not reported.
     */
    private void pickup(Event bukkitEvent, EventPriority level) {
        // PlayerPickupItemEvent exposes getPlayer(), EntityPickupItemEvent getEntity();
        // resolved reflectively so either class may be absent.
        Object holder;
        try {
            // Chosen by class name suffix because the two pickup events expose the picker through
            // differently named getters.
            String getter = bukkitEvent.getClass().getName().endsWith("PlayerPickupItemEvent") ? "getPlayer" : "getEntity";
            holder = bukkitEvent.getClass().getMethod(getter).invoke(bukkitEvent);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Any reflection failure drops the event silently rather than firing a core event with
            // no player.
            return;
        }
        if (holder instanceof Player player) {
            fireCancellable((Cancellable) bukkitEvent, new ItemPickupEvent(platform.wrap(player)), level);
        }
    }

    /**
     * Reads the hand reflectively by enum constant name: "OFF_HAND" gives OFF, any other name, a
     * null hand or a missing getHand method gives MAIN.
     */
    private static Hand hand(Event bukkitEvent) {
        // events without getHand() default to the main hand.
        try {
            Object hand = bukkitEvent.getClass().getMethod("getHand").invoke(bukkitEvent);
            return hand != null && "OFF_HAND".equals(((Enum<?>) hand).name()) ? Hand.OFF : Hand.MAIN;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return Hand.MAIN;
        }
    }

    /**
     * Copies Bukkit's cancelled flag into the core event, fires it and writes it back only if
     * handlers changed it. Example: cancelled earlier by another plugin, un-cancelled by a core
     * handler, the Bukkit event becomes uncancelled; unchanged, setCancelled is never called.
     */
    private void fireCancellable(Cancellable bukkit, GameEvent core, EventPriority level) {
        boolean before = bukkit.isCancelled();
        core.setCancelled(before);
        events.fire(core, level);
        if (core.isCancelled() != before) {
            bukkit.setCancelled(core.isCancelled());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean listen(String className, EventPriority priority, Translator translator) {
        if (!registered.add(className + '@' + priority)) {
            return true; // already listening at this priority
        }
        Class type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException | LinkageError ex) {
            return false; // absent in this server version
        }
        try {
            // The core priority is mapped to Bukkit's by constant name; a name Bukkit lacks makes
            // valueOf throw, which lands in the catch below.
            plugin.getServer().getPluginManager().registerEvent(type, this,
                    org.bukkit.event.EventPriority.valueOf(priority.name()),
                    (listener, bukkitEvent) -> {
                        // Bukkit may share one handler list between an event class and its
                        // superclass, so the executor can receive events of other classes; those
                        // are skipped here.
                        if (!type.isInstance(bukkitEvent)) {
                            return;
                        }
                        try {
                            // The priority registered for this listener is the level the core
                            // event is fired at, so core handlers run at the matching Bukkit
                            // priority.
                            translator.handle(bukkitEvent, priority);
                        } catch (RuntimeException | LinkageError ex) {
                            // Failures are logged with the Bukkit class name and not rethrown to
                            // the server.
                            logger.warn("Error while handling " + type.getSimpleName(), ex);
                        }
                    }, plugin, false);
            return true;
        } catch (RuntimeException ex) {
            // present but not listenable
            logger.debug("Cannot listen to " + className + ": " + ex);
            // The key is removed on failure so a later call can try this pair again.
            registered.remove(className + '@' + priority);
            return false;
        }
    }

    /**
     * Receives the raw Bukkit event and the core priority its listener was registered at.
     */
    private interface Translator {
        void handle(Event bukkitEvent, EventPriority level);
    }
}
