/*
 * Adapts one connected server player to the platform-neutral player interface. It delegates to the
 * wrapped ServerPlayer, and to the shared ModdedPlatform for text conversion, permissions, menus,
 * loader-specific flight and thread dispatch. Most state changes and packet sends are queued
 * through platform.onServerThread, while getters read the player directly on whatever thread calls
 * them. Inventory, cursor, held-slot and ender chest methods act immediately on the calling
 * thread; isOnPlayerThread lets callers check which thread that is. Text is converted to native
 * components before queuing, so the queued task only touches game state.
 */
package de.sysabex.staffcore.modded;

import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.item.InventorySnapshot;
import de.sysabex.staffcore.core.menu.ContainerView;
import de.sysabex.staffcore.core.menu.Menu;
import de.sysabex.staffcore.core.menu.ViewListener;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.world.GameMode;
import de.sysabex.staffcore.core.world.Position;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** {@link PlatformPlayer} implementation backed by a Minecraft {@link ServerPlayer}. */
final class ModdedPlayer implements PlatformPlayer {

    /**
     * Shared platform supplying text conversion, permission lookup, menus, loader hooks, the
     * server and onServerThread dispatch.
     */
    private final ModdedPlatform platform;
    private final ServerPlayer player;

    ModdedPlayer(ModdedPlatform platform, ServerPlayer player) {
        this.platform = platform;
        this.player = player;
    }

    @Override
    public String name() {
        return player.nameAndId().name();
    }

    @Override
    public UUID uniqueId() {
        return player.getUUID();
    }

    @Override
    public boolean hasPermission(String node) {
        // Without an explicit default, a node the platform has no value for counts as denied.
        return platform.hasPermission(player, node, false);
    }

    @Override
    public boolean hasPermission(String node, boolean defaultValue) {
        return platform.hasPermission(player, node, defaultValue);
    }

    @Override
    public void sendMessage(Component message) {
        // Conversion runs on the caller's thread; only the actual send is queued for the server
        // thread.
        net.minecraft.network.chat.Component text = platform.texts().toNative(message);
        platform.onServerThread(() -> player.sendSystemMessage(text));
    }

    @Override
    public Locale locale() {
        return CommandArguments.locale(player.clientInformation().language());
    }

    @Override
    public String address() {
        return player.getIpAddress();
    }

    @Override
    public void kick(Component reason) {
        net.minecraft.network.chat.Component text = platform.texts().toNative(reason);
        platform.onServerThread(() -> player.connection.disconnect(text));
    }

    @Override
    public boolean openMenu(Menu menu) {
        // Always returns true at once; the menu is opened later on the server thread, so the
        // result says nothing about whether opening succeeded.
        platform.onServerThread(() -> platform.menus().open(this, menu));
        return true;
    }

    @Override
    public void runOnPlayerThread(Runnable task) {
        platform.onServerThread(task);
    }

    @Override
    public void showTitle(Component title, Component subtitle, int fadeIn, int stay, int fadeOut) {
        net.minecraft.network.chat.Component main = platform.texts().toNative(title);
        net.minecraft.network.chat.Component sub = platform.texts().toNative(subtitle);
        platform.onServerThread(() -> {
            // Timings go first so they apply to the title that follows; the subtitle is set before
            // the title text, which is the packet that makes the client display both.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
            player.connection.send(new ClientboundSetSubtitleTextPacket(sub));
            player.connection.send(new ClientboundSetTitleTextPacket(main));
        });
    }

    @Override
    public void clearTitle() {
        // The true flag also asks the client to reset title timings, not just hide the current
        // title.
        platform.onServerThread(() -> player.connection.send(new ClientboundClearTitlesPacket(true)));
    }

    @Override
    public ServerPlayer handle() {
        return player;
    }

    @Override
    public Position position() {
        return ModdedWorld.position(player);
    }

    @Override
    public CompletableFuture<Boolean> teleport(Position position) {
        // Completed on the server thread. It yields false when the target world can't be resolved
        // or the player left before the task ran, and a runtime exception from teleporting
        // completes it exceptionally instead of escaping the server task.
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        platform.onServerThread(() -> {
            try {
                ServerLevel target = ModdedWorld.level(platform.server(), position.world(), player.level());
                if (target == null || player.hasDisconnected()) {
                    result.complete(false);
                } else {
                    // An empty relative-flag set makes every coordinate and both angles absolute.
                    result.complete(player.teleportTo(target, position.x(), position.y(), position.z(),
                            Set.of(), position.yaw(), position.pitch(), true));
                }
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    @Override
    public void setVelocity(double x, double y, double z) {
        platform.onServerThread(() -> {
            player.setDeltaMovement(new Vec3(x, y, z));
            // setDeltaMovement only changes the server-side value; the motion packet is what makes
            // the client actually move.
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        });
    }

    @Override
    public GameMode gameMode() {
        return ModdedWorld.gameMode(player.gameMode());
    }

    @Override
    public void setGameMode(GameMode mode) {
        platform.onServerThread(() -> player.setGameMode(ModdedWorld.gameType(mode)));
    }

    @Override
    public boolean allowFlight() {
        return platform.loader().allowFlight(player);
    }

    @Override
    public void setAllowFlight(boolean allowFlight) {
        platform.onServerThread(() -> platform.loader().setAllowFlight(player, allowFlight));
    }

    @Override
    public boolean isSneaking() {
        return player.isShiftKeyDown();
    }

    @Override
    public boolean isSprinting() {
        return player.isSprinting();
    }

    @Override
    public boolean isFlying() {
        return player.getAbilities().flying;
    }

    @Override
    public void setFlying(boolean flying) {
        platform.onServerThread(() -> {
            // Flying is only switched on when flight is allowed, so setFlying(true) on a player
            // without allowFlight leaves them grounded; onUpdateAbilities pushes the abilities to
            // the client.
            player.getAbilities().flying = flying && platform.loader().allowFlight(player);
            player.onUpdateAbilities();
        });
    }

    @Override
    public double health() {
        return player.getHealth();
    }

    @Override
    public double maxHealth() {
        return player.getMaxHealth();
    }

    @Override
    public void setHealth(double health) {
        // Clamped to the range 0 to max health, e.g. 30 with a max of 20 becomes 20, and -5
        // becomes 0.
        platform.onServerThread(() ->
                player.setHealth((float) Math.max(0, Math.min(health, player.getMaxHealth()))));
    }

    @Override
    public int foodLevel() {
        return player.getFoodData().getFoodLevel();
    }

    @Override
    public void setFoodLevel(int foodLevel) {
        // Clamped to 0–20, e.g. 25 becomes 20 and -3 becomes 0.
        platform.onServerThread(() -> player.getFoodData().setFoodLevel(Math.max(0, Math.min(20, foodLevel))));
    }

    @Override
    public float saturation() {
        return player.getFoodData().getSaturationLevel();
    }

    @Override
    public void setSaturation(float saturation) {
        // Only the lower bound is enforced here; negative values become 0.
        platform.onServerThread(() -> player.getFoodData().setSaturation(Math.max(0, saturation)));
    }

    @Override
    public void sendActionBar(Component message) {
        net.minecraft.network.chat.Component text = platform.texts().toNative(message);
        // The true flag routes the message to the action bar instead of chat.
        platform.onServerThread(() -> player.sendSystemMessage(text, true));
    }

    @Override
    public void playSound(String sound, float volume, float pitch) {
        // An unparsable id is silently ignored. A parsable id is wrapped directly, without any
        // registry lookup, and played at the player's position through a packet only this player
        // receives.
        Identifier id = Identifier.tryParse(sound);
        if (id == null) return;
        Holder<SoundEvent> event = Holder.direct(SoundEvent.createVariableRangeEvent(id));
        platform.onServerThread(() -> player.connection.send(new ClientboundSoundPacket(
                event, SoundSource.MASTER, player.getX(), player.getY(), player.getZ(),
                volume, pitch, player.getRandom().nextLong())));
    }

    @Override
    public boolean spawnParticle(String particle, Position position, int count,
                                 double offsetX, double offsetY, double offsetZ, double speed) {
        Identifier id = Identifier.tryParse(particle);
        // Only particle types that need no extra options are accepted; unknown or parameterized
        // types return false and nothing is sent.
        if (id == null || !(BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType type)) {
            return false;
        }
        platform.onServerThread(() -> player.connection.send(new ClientboundLevelParticlesPacket(
                type, false, true, position.x(), position.y(), position.z(),
                (float) offsetX, (float) offsetY, (float) offsetZ, (float) speed, count)));
        // True means the packet was queued, not that the client rendered anything.
        return true;
    }

    @Override
    public void strikeLightningEffect() {
        platform.onServerThread(() -> {
            ServerLevel level = player.level();
            // create can return null, in which case nothing happens; a visual-only bolt gives the
            // flash and thunder without damage or fire.
            LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
            if (bolt != null) {
                bolt.snapTo(player.position());
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
        });
    }

    @Override
    public void broadcastSound(String sound, float volume, float pitch) {
        Identifier id = Identifier.tryParse(sound);
        if (id == null) return;
        Holder<SoundEvent> event = Holder.direct(SoundEvent.createVariableRangeEvent(id));
        // A null source player means no nearby player is excluded, so this player hears it too.
        platform.onServerThread(() -> player.level().playSeededSound(null, player.getX(), player.getY(),
                player.getZ(), event, SoundSource.PLAYERS, volume, pitch, player.getRandom().nextLong()));
    }

    @Override
    public boolean broadcastParticle(String particle, Position position, int count,
                                     double offsetX, double offsetY, double offsetZ, double speed) {
        Identifier id = Identifier.tryParse(particle);
        if (id == null || !(BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType type)) {
            return false;
        }
        // Unlike spawnParticle, the level sends these to nearby players in that level, not just
        // this one.
        platform.onServerThread(() -> player.level().sendParticles(type, position.x(), position.y(),
                position.z(), count, offsetX, offsetY, offsetZ, speed));
        return true;
    }

    @Override
    public void setFallDistance(float fallDistance) {
        platform.onServerThread(() -> player.fallDistance = fallDistance);
    }

    @Override
    public void setFireTicks(int fireTicks) {
        platform.onServerThread(() -> player.setRemainingFireTicks(fireTicks));
    }

    @Override
    public int ping() {
        // -1 signals that the player has no connection.
        return player.connection == null ? -1 : player.connection.latency();
    }

    @Override
    public boolean isOnline() {
        // Requires both that this entity hasn't disconnected and that the server's player list
        // still holds a player with this UUID.
        return !player.hasDisconnected() && platform.server().getPlayerList().getPlayer(player.getUUID()) != null;
    }

    @Override
    public boolean isOnPlayerThread() {
        return platform.server().isSameThread();
    }

    /** Main hotbar ({@code 0-8}), rest of the storage ({@code 9-35}), armor {@code 36-39}, offhand {@code 40}. */
    private static boolean validSlot(int slot) {
        // 41 slots in total; anything outside 0–40 is rejected by the inventory accessors.
        return slot >= 0 && slot <= 40;
    }

    @Override
    public GameItem item(int slot) {
        // Out-of-range slots return null rather than throwing.
        return validSlot(slot) ? ModdedItems.wrap(player.getInventory().getItem(slot)) : null;
    }

    @Override
    public void setItem(int slot, GameItem item) {
        if (!validSlot(slot)) {
            return;
        }
        player.getInventory().setItem(slot, ModdedItems.stackOrEmpty(item));
    }

    @Override
    public GameItem addItem(GameItem item) {
        if (item == null) return null;
        ItemStack stack = ModdedItems.stackOrEmpty(item);
        // Inventory.add shrinks the stack by the amount it stored, so the wrapped result is the
        // leftover that didn't fit.
        player.getInventory().add(stack);
        return ModdedItems.wrap(stack);
    }

    @Override
    public int heldSlot() {
        return player.getInventory().getSelectedSlot();
    }

    @Override
    public void setHeldSlot(int slot) {
        // Only hotbar slots 0–8 are accepted; other values are ignored. The packet tells the
        // client which slot is now selected.
        if (slot >= 0 && slot <= 8) {
            player.getInventory().setSelectedSlot(slot);
            player.connection.send(new ClientboundSetHeldSlotPacket(slot));
        }
    }

    @Override
    public void clearInventory() {
        player.getInventory().clearContent();
    }

    @Override
    public InventorySnapshot captureInventory() {
        GameItem[] items = new GameItem[InventorySnapshot.SIZE];
        // Each slot goes through item(), so any index past 40 is stored as null.
        for (int slot = 0; slot < items.length; slot++) items[slot] = item(slot);
        return new InventorySnapshot(items, heldSlot(), player.experienceLevel, player.experienceProgress);
    }

    @Override
    public void restoreInventory(InventorySnapshot snapshot) {
        // Clearing first ensures slots the snapshot doesn't refill end up empty.
        clearInventory();
        for (int slot = 0; slot < InventorySnapshot.SIZE; slot++) setItem(slot, snapshot.item(slot));
        setHeldSlot(snapshot.heldSlot());
        player.setExperienceLevels(snapshot.level());
        // Levels are set first because getXpNeededForNextLevel depends on the level. The stored
        // progress fraction is then turned into points, e.g. 0.5 with 40 points needed gives 20.
        player.setExperiencePoints(Math.round(snapshot.exp() * player.getXpNeededForNextLevel()));
        // The exact fraction is written afterwards, so rounding in the point conversion doesn't
        // alter the restored progress.
        player.experienceProgress = snapshot.exp();
        // Resends the open container so the client sees the restored contents.
        updateInventory();
    }

    @Override
    public GameItem cursor() {
        // The carried item belongs to whichever container menu the player currently has open.
        return ModdedItems.wrap(player.containerMenu.getCarried());
    }

    @Override
    public void setCursor(GameItem item) {
        player.containerMenu.setCarried(ModdedItems.stackOrEmpty(item));
    }

    @Override
    public int enderChestSize() {
        return player.getEnderChestInventory().getContainerSize();
    }

    @Override
    public GameItem enderChestItem(int slot) {
        // Bounded by the ender chest's real size; out-of-range slots return null.
        return slot >= 0 && slot < enderChestSize()
                ? ModdedItems.wrap(player.getEnderChestInventory().getItem(slot)) : null;
    }

    @Override
    public void setEnderChestItem(int slot, GameItem item) {
        if (slot >= 0 && slot < enderChestSize()) {
            player.getEnderChestInventory().setItem(slot, ModdedItems.stackOrEmpty(item));
        }
    }

    @Override
    public void updateInventory() {
        player.containerMenu.sendAllDataToRemote();
    }

    @Override
    public boolean openView(ContainerView view) {
        // Unlike openMenu, this calls the menu service on the calling thread and doesn't queue the
        // call.
        platform.menus().openView(this, view);
        return true;
    }

    @Override
    public boolean openEnderChest(PlatformPlayer owner, boolean readOnly, ViewListener listener) {
        // The owner must be backed by a ServerPlayer; otherwise nothing opens and false is
        // returned.
        if (!(owner.handle() instanceof ServerPlayer target)) {
            return false;
        }
        platform.menus().openEnderChest(this, target, readOnly, listener);
        return true;
    }

    @Override
    public void closeInventory() {
        platform.onServerThread(() -> platform.menus().closeMenu(player, null));
    }

}
