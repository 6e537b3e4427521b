package de.sysabex.staffcore.modded;

import de.sysabex.staffcore.core.event.game.BlockBreakEvent;
import de.sysabex.staffcore.core.event.game.BlockPlaceEvent;
import de.sysabex.staffcore.core.event.game.CommandEvent;
import de.sysabex.staffcore.core.event.game.DamageEvent;
import de.sysabex.staffcore.core.event.game.DeathEvent;
import de.sysabex.staffcore.core.event.game.EntityTargetEvent;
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
import de.sysabex.staffcore.core.world.Hand;
import de.sysabex.staffcore.core.world.Position;
import de.sysabex.staffcore.modded.mixin.PlayerInfoUpdatePacketAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.portal.TeleportTransition;

/** Translates raw Minecraft server callbacks into cancellable game events. */
public final class ModdedGame {
    /**
     * Volatile so a hook running on any thread sees the latest activate or deactivate without
     * locking.
     */
    private static volatile ModdedGame current;

    private final ModdedPlatform platform;
    private final GameEvents events;

    private ModdedGame(ModdedPlatform platform, GameEvents events) {
        this.platform = platform;
        this.events = events;
    }

    static void activate(ModdedPlatform platform, GameEvents events) {
        current = new ModdedGame(platform, events);
    }

    static void deactivate() {
        current = null;
    }

    // Each hook first fetches the active instance, turning "not loaded" and
    // "no listener for this event" into an identical fast no-op.
    private static ModdedGame with(Class<? extends GameEvent> type) {
        // The field is read once into a local, so a concurrent deactivate cannot null it between
        // the check and the use.
        ModdedGame game = current;
        return game != null && game.events.hasHandlers(type) ? game : null;
    }

    private ModdedPlayer wrap(ServerPlayer player) {
        return new ModdedPlayer(platform, player);
    }

    private boolean onServerThread() {
        return platform.server().isSameThread();
    }

    private <E extends GameEvent> boolean cancelled(E event) {
        return events.fire(event).isCancelled();
    }

    // === player movement & travel ===

    /**
     * Returns {@code true} when a cancelled move was reverted here by sending the
     * player back to their current position.
     */
    public static boolean move(ServerPlayer player, double x, double y, double z, float yRot, float xRot) {
        ModdedGame game = with(PlayerMoveEvent.class);
        // Moves made while riding never become events and are never reverted here.
        if (game == null || player.isPassenger()) {
            return false;
        }

        // Rotations are normalised to [-180, 180) before listeners see them; for example 370
        // becomes 10.
        float yaw = Mth.wrapDegrees(yRot);
        float pitch = Mth.wrapDegrees(xRot);
        Position from = ModdedWorld.position(player);
        // The destination always uses the origin's world; a move never changes level.
        Position to = new Position(from.world(), x, y, z, yaw, pitch);

        PlayerMoveEvent event = game.events.fire(new PlayerMoveEvent(game.wrap(player), from, to));
        if (!event.isCancelled()) {
            return false;
        }

        // With rotation kept, only the position is pulled back and the requested yaw and pitch
        // still apply. If the position did not change there is nothing to undo, so false is
        // returned.
        if (event.keepsRotation()) {
            if (!event.changesPosition()) {
                return false;
            }
            player.connection.teleport(player.getX(), player.getY(), player.getZ(), yaw, pitch);
        } else {
            // Both position and rotation snap back to the server's current values.
            player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        }
        return true;
    }

    /** Returns {@code true} when the teleport was vetoed. */
    public static boolean teleport(ServerPlayer player, TeleportTransition transition) {
        ModdedGame game = with(PlayerTeleportEvent.class);
        if (game == null) {
            return false;
        }
        Position to = new Position(
                ModdedWorld.worldName(transition.newLevel()),
                transition.position().x,
                transition.position().y,
                transition.position().z,
                transition.yRot(),
                transition.xRot());
        // The origin is read before the transition is applied, so it is still the pre-teleport
        // position.
        return game.cancelled(new PlayerTeleportEvent(game.wrap(player), ModdedWorld.position(player), to));
    }

    /** Fired once the player has ended up in a different level. */
    public static void levelChanged(ServerPlayer player, ServerLevel before) {
        ModdedGame game = with(WorldChangeEvent.class);
        // A null previous level or a teleport within the same level fires nothing.
        if (game == null || before == null || player.level() == before) {
            return;
        }
        game.events.fire(new WorldChangeEvent(
                game.wrap(player),
                ModdedWorld.worldName(before),
                ModdedWorld.worldName(player.level())));
    }

    // === blocks ===

    /**
     * Returns {@code true} when the break was vetoed; the client is re-sent the
     * true block state.
     */
    public static boolean blockBreak(ServerPlayer player, BlockPos pos) {
        ModdedGame game = with(BlockBreakEvent.class);
        if (game == null) {
            return false;
        }
        // The block type is read from the level when the hook runs, which is the block being
        // broken.
        BlockBreakEvent event = new BlockBreakEvent(
                game.wrap(player),
                ModdedWorld.block(player.level(), pos),
                ModdedWorld.blockType(player.level().getBlockState(pos).getBlock()));
        if (!game.cancelled(event)) {
            return false;
        }
        // Re-sending the server's state restores a block the client may already show as broken.
        player.connection.send(new ClientboundBlockUpdatePacket(pos, player.level().getBlockState(pos)));
        return true;
    }

    /**
     * Returns {@code true} when the placement was vetoed; the player's inventory
     * is then resynced.
     */
    public static boolean blockPlace(ServerPlayer player, BlockPos placedAt, Block block) {
        ModdedGame game = with(BlockPlaceEvent.class);
        if (game == null) {
            return false;
        }
        boolean cancelled = game.cancelled(new BlockPlaceEvent(
                game.wrap(player),
                ModdedWorld.block(player.level(), placedAt),
                ModdedWorld.blockType(block)));
        if (cancelled) {
            // The client may already have consumed the held item, so the whole container is
            // re-sent.
            resyncInventory(player);
        }
        return cancelled;
    }

    // === interaction ===

    /** Returns {@code true} when vetoed, with the client resynced. */
    public static boolean interact(ServerPlayer player, PlayerInteractEvent.Action action, BlockPos pos, InteractionHand hand) {
        ModdedGame game = with(PlayerInteractEvent.class);
        if (game == null) {
            return false;
        }
        // A null pos (for example a click into air) gives listeners a null clicked position.
        Position clicked = pos == null ? null : ModdedWorld.block(player.level(), pos);
        if (!game.cancelled(new PlayerInteractEvent(game.wrap(player), action, clicked, hand(hand)))) {
            return false;
        }
        // Left clicks on a block get the true block state back; other
        // non-physical actions resync the inventory.
        if (action == PlayerInteractEvent.Action.LEFT_CLICK_BLOCK && pos != null) {
            player.connection.send(new ClientboundBlockUpdatePacket(pos, player.level().getBlockState(pos)));
        } else if (action != PlayerInteractEvent.Action.PHYSICAL) {
            resyncInventory(player);
        }
        return true;
    }

    /** Returns {@code true} when the entity interaction was vetoed. */
    public static boolean interactEntity(ServerPlayer player, Entity target, InteractionHand hand) {
        ModdedGame game = with(PlayerInteractEntityEvent.class);
        // Only handled on the server thread.
        if (game == null || target == null || !game.onServerThread()) {
            return false;
        }
        // Non-player targets are still reported by UUID, with a null target player.
        ModdedPlayer targetPlayer = target instanceof ServerPlayer other ? game.wrap(other) : null;
        if (!game.cancelled(new PlayerInteractEntityEvent(game.wrap(player), target.getUUID(), targetPlayer, hand(hand)))) {
            return false;
        }
        resyncInventory(player);
        return true;
    }

    // === combat ===

    /**
     * Returns {@code true} when the hit was vetoed. Only fired when the victim or
     * the attacker is a player; damage without a player attacker surfaces with no
     * attacker.
     */
    public static boolean damage(LivingEntity victim, DamageSource source, float amount) {
        ModdedGame game = with(DamageEvent.class);
        if (game == null) {
            return false;
        }
        ServerPlayer victimPlayer = victim instanceof ServerPlayer player ? player : null;
        ServerPlayer attacker = source.getEntity() instanceof ServerPlayer attackingPlayer ? attackingPlayer : null;
        // Damage between two non-players fires no event.
        if (victimPlayer == null && attacker == null) {
            return false;
        }
        return game.cancelled(new DamageEvent(
                victimPlayer == null ? null : game.wrap(victimPlayer),
                attacker == null ? null : game.wrap(attacker),
                amount));
    }

    /** Returns {@code true} when a mob targeting a player was vetoed. */
    public static boolean target(Mob mob, LivingEntity target) {
        // The type check comes before the instance lookup, so mobs targeting non-players never
        // touch the event system.
        if (!(target instanceof ServerPlayer player)) {
            return false;
        }
        ModdedGame game = with(EntityTargetEvent.class);
        return game != null && game.cancelled(new EntityTargetEvent(game.wrap(player), mob.getUUID()));
    }

    /** Clears inventory and experience when a listener asks for the drops to be cleared. */
    public static void death(ServerPlayer player) {
        ModdedGame game = with(DeathEvent.class);
        if (game == null || !game.events.fire(new DeathEvent(game.wrap(player))).dropsCleared()) {
            return;
        }
        // Inventory and all three experience fields are reset together, so no level, bar progress
        // or total survives.
        player.getInventory().clearContent();
        player.experienceLevel = 0;
        player.experienceProgress = 0F;
        player.totalExperience = 0;
    }

    /** Fires only — respawning cannot be cancelled. */
    public static void respawned(ServerPlayer newPlayer) {
        ModdedGame game = with(RespawnEvent.class);
        if (game != null) {
            // The position comes from the respawned player instance, so it is where the player
            // respawned.
            game.events.fire(new RespawnEvent(game.wrap(newPlayer), ModdedWorld.position(newPlayer)));
        }
    }

    // === player state ===

    public static boolean hunger(ServerPlayer player) {
        ModdedGame game = with(FoodLevelChangeEvent.class);
        // Returns true when the food change was vetoed; off-thread calls never veto.
        return game != null && game.onServerThread() && game.cancelled(new FoodLevelChangeEvent(game.wrap(player)));
    }

    /** Returns {@code true} when the item drop was vetoed. */
    public static boolean drop(ServerPlayer player) {
        ModdedGame game = with(ItemDropEvent.class);
        if (game == null || !game.onServerThread() || !game.cancelled(new ItemDropEvent(game.wrap(player)))) {
            return false;
        }
        resyncInventory(player);
        return true;
    }

    /** Returns {@code true} when swapping the hand items was vetoed. */
    public static boolean swapHands(ServerPlayer player) {
        ModdedGame game = with(SwapHandItemsEvent.class);
        if (game == null || !game.onServerThread() || !game.cancelled(new SwapHandItemsEvent(game.wrap(player)))) {
            return false;
        }
        resyncInventory(player);
        return true;
    }

    // === inventory ===

    /** Returns {@code true} when the item pickup was vetoed. */
    public static boolean pickup(ServerPlayer player) {
        ModdedGame game = with(ItemPickupEvent.class);
        return game != null && game.cancelled(new ItemPickupEvent(game.wrap(player)));
    }

    /** Returns {@code true} when the inventory click was vetoed; the inventory is then resynced. */
    public static boolean inventoryClick(ServerPlayer player) {
        ModdedGame game = with(InventoryClickEvent.class);
        if (game == null || !game.onServerThread() || !game.cancelled(new InventoryClickEvent(game.wrap(player)))) {
            return false;
        }
        resyncInventory(player);
        return true;
    }

    // === commands & messages ===

    /** Returns {@code true} when the command was vetoed. */
    public static boolean command(ServerPlayer player, String input) {
        ModdedGame game = with(CommandEvent.class);
        return game != null && game.cancelled(new CommandEvent(game.wrap(player), input));
    }

    /** Returns {@code true} when the join message is kept. */
    public static boolean joinMessage(ServerPlayer player) {
        ModdedGame game = with(JoinMessageEvent.class);
        return game == null || !game.cancelled(new JoinMessageEvent(game.wrap(player)));
    }

    /** Returns {@code true} when the quit message is kept. */
    public static boolean quitMessage(ServerPlayer player) {
        ModdedGame game = with(QuitMessageEvent.class);
        return game == null || !game.cancelled(new QuitMessageEvent(game.wrap(player)));
    }

    /**
     * Returns {@code true} when the slot change was vetoed; the client is sent
     * back the true slot via {@code ClientboundSetHeldSlotPacket}.
     */
    public static boolean heldItem(ServerPlayer player, int slot) {
        ModdedGame game = with(HeldItemChangeEvent.class);
        int current = player.getInventory().getSelectedSlot();
        // Unchanged slots and slots outside the selectable range never reach listeners.
        if (game == null || !game.onServerThread() || slot == current
                || slot < 0 || slot >= Inventory.getSelectionSize()) {
            return false;
        }
        if (!game.cancelled(new HeldItemChangeEvent(game.wrap(player), current, slot))) {
            return false;
        }
        // The client has already switched, so it is told to select the old slot again.
        player.connection.send(new ClientboundSetHeldSlotPacket(current));
        return true;
    }

    // === animation, toggles & visibility ===

    public static void swing(ServerPlayer player) {
        ModdedGame game = with(SwingEvent.class);
        if (game != null && game.onServerThread()) {
            game.events.fire(new SwingEvent(game.wrap(player)));
        }
    }

    /** Fired only when the sneaking state actually changes. */
    public static void sneak(ServerPlayer player, boolean sneaking) {
        ModdedGame game = with(SneakToggleEvent.class);
        // Compared against the player's current flag, so repeating the same state fires nothing.
        if (game != null && game.onServerThread() && player.isShiftKeyDown() != sneaking) {
            game.events.fire(new SneakToggleEvent(game.wrap(player), sneaking));
        }
    }

    /** Fired only when the sprinting state actually changes. */
    public static void sprint(ServerPlayer player, boolean sprinting) {
        ModdedGame game = with(SprintToggleEvent.class);
        if (game != null && game.onServerThread() && player.isSprinting() != sprinting) {
            game.events.fire(new SprintToggleEvent(game.wrap(player), sprinting));
        }
    }

    /** Whether {@code entity} is a player hidden from {@code viewer}. */
    public static boolean hidden(ServerPlayer viewer, Entity entity) {
        // Visibility is not an event, so this reads the instance directly and skips the handler
        // check.
        ModdedGame game = current;
        return game != null
                && entity instanceof ServerPlayer
                && game.platform.visibility().isHidden(viewer.getUUID(), entity.getUUID());
    }

    /**
     * Strips hidden players' entries from a {@code ADD_PLAYER} player info packet
     * before it leaves for {@code viewer}. Returns {@code null} when nothing
     * remains.
     */
    public static Packet<?> filterPlayerInfo(ServerPlayer viewer, ClientboundPlayerInfoUpdatePacket packet) {
        ModdedGame game = current;
        // When nobody is hidden at all, every packet passes untouched.
        if (game == null || viewer == null || game.platform.visibility().isEmpty()) {
            return packet;
        }
        // Packets without ADD_PLAYER are never filtered, even if they name hidden players.
        if (!packet.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER)) {
            return packet;
        }

        ModdedVisibility visibility = game.platform.visibility();
        UUID viewerId = viewer.getUUID();
        List<ClientboundPlayerInfoUpdatePacket.Entry> kept = new ArrayList<>();
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.entries()) {
            if (!visibility.isHidden(viewerId, entry.profileId())) {
                kept.add(entry);
            }
        }
        // If nothing was removed, the original packet is returned and nothing new is allocated.
        if (kept.size() == packet.entries().size()) {
            return packet;
        }
        if (kept.isEmpty()) {
            // Null tells the caller that no entries remain for this viewer.
            return null;
        }

        // A fresh instance avoids mutating the packet that may be shared across viewers.
        ClientboundPlayerInfoUpdatePacket filtered = new ClientboundPlayerInfoUpdatePacket(packet.actions(), List.of());
        ((PlayerInfoUpdatePacketAccessor) filtered).staffcore$setEntries(List.copyOf(kept));
        return filtered;
    }

    private static Hand hand(InteractionHand hand) {
        // Anything other than OFF_HAND, including null, maps to the main hand.
        return hand == InteractionHand.OFF_HAND ? Hand.OFF : Hand.MAIN;
    }

    private static void resyncInventory(ServerPlayer player) {
        // Re-sends every slot of the open container, plus the carried item, to the client.
        player.containerMenu.sendAllDataToRemote();
    }
}
