/*
 * Shows fake players to one viewer by sending vanilla clientbound packets straight to that
 * player's connection; no server-side entity exists. create checks that the viewer wraps a
 * ServerPlayer and returns a VanillaFakePlayer with an id from a counter shared by all fake
 * players and a random UUID. spawn has to come first: before it, move, swing, hurt, pose and
 * mainHand send nothing. A second spawn acts as a move. remove undoes the entity and the tab entry
 * separately and can be called repeatedly.
 */
package de.sysabex.staffcore.modded;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.packet.FakePlayer;
import de.sysabex.staffcore.core.packet.FakePlayers;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.modded.mixin.EntityDataAccessor;
import de.sysabex.staffcore.modded.mixin.PlayerInfoUpdatePacketAccessor;

import io.netty.buffer.Unpooled;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSwingAnimationPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Fake players shown to a single viewer, built only from vanilla packets.
 */
final class ModdedFakePlayers implements FakePlayers {

    /** Entity ids for fake players, counted up from a high start value. */
    private static final AtomicInteger IDS = new AtomicInteger(1_900_000_000);

    @Override
    public FakePlayer create(PlatformPlayer viewer, String name) {
        // A handle that is null or not a ServerPlayer fails the pattern test and throws.
        if (!(viewer.handle() instanceof ServerPlayer player)) {
            throw new IllegalArgumentException("viewer is no server player");
        }
        // Each call yields a new fake with a fresh id and UUID; nothing is kept here.
        return new VanillaFakePlayer(player, name);
    }

    /** Random UUID with version 2 and the IETF variant bits set. */
    private static UUID randomUuid() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // The mask clears the version nibble (bits 12–15) and OR 0x2000 writes 2 there; the second
        // mask clears the top two bits and OR 0x8000… sets them to binary 10.
        return new UUID((r.nextLong() & 0xFFFFFFFFFFFF0FFFL) | 0x0000000000002000L,
                (r.nextLong() & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L);
    }

    // =========================================================================
    // the fake player
    // =========================================================================

    private static final class VanillaFakePlayer implements FakePlayer {

        /**
         * The only recipient of every packet this fake sends.
         */
        private final ServerPlayer viewer;
        /**
         * Taken from the static counter; counting from 1,900,000,000, it wraps to
         * Integer.MIN_VALUE after 247,483,648 ids.
         */
        private final int id;
        private final UUID uuid;
        private final String name;

        /**
         * Gates every update method, and remove uses it to decide whether a remove-entity packet
         * is due.
         */
        private boolean spawned;
        /** Whether WE made a tab entry — what {@link #remove} has to undo. */
        private boolean infoSent;

        // last sent position and rotation
        private double x, y, z;
        /**
         * Baseline for move's change thresholds; updated only when packets are actually sent.
         */
        private float yaw, pitch;

        VanillaFakePlayer(ServerPlayer viewer, String name) {
            this.viewer = viewer;
            // getAndIncrement keeps ids distinct even when fakes are created on several threads.
            this.id = IDS.getAndIncrement();
            this.uuid = randomUuid();
            // names are cut to 16 characters; null or empty names become "?"
            this.name = name == null || name.isEmpty() ? "?"
                    : name.length() > 16 ? name.substring(0, 16) : name;
        }

        @Override public UUID uniqueId() { return uuid; }
        @Override public int entityId() { return id; }
        @Override public boolean spawned() { return spawned; }

        @Override
        public void spawn(double px, double py, double pz, float pyaw, float ppitch) {
            // Spawning again only moves, so no second tab entry or entity is sent.
            if (spawned) {
                move(px, py, pz, pyaw, ppitch);
                return;
            }

            // Created with ADD_PLAYER and an empty list, then given one entry through the mixin
            // accessor, so the profile carries the random UUID and the trimmed name.
            ClientboundPlayerInfoUpdatePacket add = new ClientboundPlayerInfoUpdatePacket(
                    EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER), List.of());
            ((PlayerInfoUpdatePacketAccessor) add).staffcore$setEntries(List.of(
                    new ClientboundPlayerInfoUpdatePacket.Entry(uuid, new GameProfile(uuid, name),
                            false, 0, GameType.SURVIVAL, null, true, 0, null)));
            // The info entry goes out before the entity so the client knows the profile when the
            // player entity arrives.
            send(add);
            infoSent = true;

            // The constructor takes pitch before yaw, zero velocity, data 0 and the yaw again as
            // head yaw.
            send(new ClientboundAddEntityPacket(id, uuid, px, py, pz, ppitch, pyaw,
                    EntityTypes.PLAYER, 0, Vec3.ZERO, pyaw));

            // the head rotation needs its own packet
            send(headRotation(id, pyaw));

            spawned = true;
            // Records the spawn pose as the baseline for the first move.
            x = px; y = py; z = pz; yaw = pyaw; pitch = ppitch;
            }

        @Override
        public void move(double px, double py, double pz, float pyaw, float ppitch) {
            if (!spawned) return;
            // Thresholds are 0.001 blocks and 0.1 degrees: going from x=10.0 to 10.0005 with an
            // unchanged rotation sends nothing.
            boolean movementChanged = Math.abs(x - px) > 0.001 || Math.abs(y - py) > 0.001
                    || Math.abs(z - pz) > 0.001;
            boolean rotationChanged = Math.abs(yaw - pyaw) > 0.1 || Math.abs(pitch - ppitch) > 0.1;
            if (!movementChanged && !rotationChanged) return;

            // The position sync carries position and body rotation; the head
            // only turns with its own packet. The last argument is onGround.
            send(new ClientboundEntityPositionSyncPacket(id,
                    PositionPath.of(new Vec3(px, py, pz)), pyaw, ppitch, false));
            // A move that only changes position leaves the head where it was.
            if (rotationChanged) send(headRotation(id, pyaw));

            x = px; y = py; z = pz; yaw = pyaw; pitch = ppitch;
            }

        @Override
        public void swing() {
            // Always the main hand with the default swing animation.
            if (spawned) send(new ClientboundSwingAnimationPacket(id, InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT));
            }

        @Override
        public void hurt() {
            // Hurt animation with a yaw of 0.
            if (spawned) send(new ClientboundHurtAnimationPacket(id, 0.0F));
            }

        @Override
        public void pose(boolean sneaking, boolean sprinting) {
            if (!spawned) return;
            // Sneaking alone gives 0x02 and both flags give 0x0A; the whole flag byte is sent, so
            // any other shared flag bits show as cleared.
            byte shared = (byte) ((sneaking ? 0x02 : 0) | (sprinting ? 0x08 : 0));
            send(new ClientboundSetEntityDataPacket(id, List.of(
                    // shared flags: bit 1 = crouching, bit 3 = sprinting;
                    // the pose is set to match
                    SynchedEntityData.DataValue.create(EntityDataAccessor.staffcore$sharedFlags(), shared),
                    SynchedEntityData.DataValue.create(EntityDataAccessor.staffcore$pose(),
                            sneaking ? Pose.CROUCHING : Pose.STANDING))));
            }

        @Override
        public void mainHand(GameItem item) {
            if (!spawned) return;
            // A null item clears the hand with the empty stack; a handle that is not an ItemStack
            // leaves stack null.
            ItemStack stack = item == null ? ItemStack.EMPTY
                    : item.handle() instanceof ItemStack s ? s : null;
            // With no usable stack nothing is sent and the hand keeps its last item.
            if (stack != null) send(new ClientboundSetEquipmentPacket(id,
                    List.of(Pair.of(EquipmentSlot.MAINHAND, stack))));
        }

        @Override
        public void remove() {
            // Resetting before sending means a second remove sends no duplicate packet.
            if (spawned) {
                spawned = false;
                send(new ClientboundRemoveEntitiesPacket(new int[]{id}));
            }
            // The tab entry is tracked separately from the entity.
            if (infoSent) {
                // Still sent after the entity is gone, because spawn sets infoSent before the
                // entity packet.
                infoSent = false;
                send(new ClientboundPlayerInfoRemovePacket(List.of(uuid)));
            }
        }

        /** Sends to the viewer unless disconnected; send failures are ignored. */
        private void send(Packet<?> packet) {
            try {
                // A disconnected viewer gets nothing, silently.
                if (!viewer.hasDisconnected()) viewer.connection.send(packet);
            } catch (RuntimeException ignored) {
                // stale player object — nothing to send to
            }
        }
    }

    /** Builds the head rotation packet by decoding its wire form, which needs no entity. */
    private static Packet<?> headRotation(int id, float yaw) {
        // Eight bytes hold the largest varint id (5 bytes) plus the one-byte angle.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(8));
        try {
            buf.writeVarInt(id);
            // packDegrees maps a full turn onto 256 steps, so 90° becomes 64.
            buf.writeByte(Mth.packDegrees(yaw));
            return ClientboundRotateHeadPacket.STREAM_CODEC.decode(buf);
        } finally {
            // Released in finally so the buffer is freed even when decoding throws.
            buf.release();
        }
    }

}
