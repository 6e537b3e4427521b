/*
 * Shows fake players to one viewer each, built only from PacketEvents server packets whose form is
 * chosen by the server version read at construction. The factory checks that the viewer wraps a
 * Bukkit player and returns a PacketFakePlayer, which must be spawned before move, swing, hurt,
 * pose or mainHand send anything. Spawning first adds a player-info entry for a random uuid, then
 * spawns the entity under an id from entityId(); remove() destroys the entity and then drops that
 * info entry. The static helpers build item stacks and legacy info entries and return null when
 * they cannot, and callers then skip the packet.
 */
package de.sysabex.staffcore.bukkit.packet;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityAnimation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerHurtAnimation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfo;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer;

import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.packet.FakePlayer;
import de.sysabex.staffcore.core.packet.FakePlayers;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.PlatformScheduler;

import io.github.retrooper.packetevents.util.SpigotConversionUtil;
import io.github.retrooper.packetevents.util.SpigotReflectionUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;

/**
 * {@link FakePlayers} over PacketEvents entity packets. Every packet goes only to the viewing
 * player through {@link PlayerManager#sendPacket(Object, PacketWrapper)}.
 */
public final class PacketEventsFakePlayers implements FakePlayers {

    /**
     * Shared by every instance; counts upward from 1,900,000,000, one id per failed
     * generateEntityId call, so fallback ids never repeat within one run.
     */
    private static final AtomicInteger FALLBACK_IDS = new AtomicInteger(1_900_000_000);

    private final PlatformScheduler scheduler;
    private final PlayerManager manager;
    private final ServerVersion version;

    /** Creates the PacketEvents packet backend. */
    public static FakePlayers create(PlatformScheduler scheduler) {
        return new PacketEventsFakePlayers(scheduler);
    }

    private PacketEventsFakePlayers(PlatformScheduler scheduler) {
        this.scheduler = scheduler;
        // The player manager and server version are read once here and reused by every fake player
        // this backend creates.
        this.manager = PacketEvents.getAPI().getPlayerManager();
        this.version = PacketEvents.getAPI().getServerManager().getVersion();
    }

    @Override
    public FakePlayer create(PlatformPlayer viewer, String name) {
        // Packets are sent through the Bukkit player, so any other handle type is rejected before
        // a fake is built.
        if (!(viewer.handle() instanceof Player)) {
            throw new IllegalArgumentException("viewer is no Bukkit player");
        }
        return new PacketFakePlayer((Player) viewer.handle(), name);
    }

    /**
     * A unique entity id for the fake player. Any failure of the PacketEvents reflection falls
     * back to a high id range.
     */
    private static int entityId() {
        try {
            return SpigotReflectionUtil.generateEntityId();
        } catch (RuntimeException | LinkageError ex) {
            // Reached on reflection or linkage failure; the atomic increment keeps ids distinct
            // across threads.
            return FALLBACK_IDS.getAndIncrement();
        }
    }

    /**
     * A random uuid with version nibble 2 and the RFC-4122 variant bits.
     */
    static UUID randomUuid() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The first mask clears bits 12 to 15 of the high long and 0x2000 sets that nibble to 2;
        // the second clears the top two bits of the low long and sets the top one, giving variant
        // bits 10.
        return new UUID(
                (random.nextLong() & 0xFFFFFFFFFFFF0FFFL) | 0x0000000000002000L,
                (random.nextLong() & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L);
    }

    private final class PacketFakePlayer implements FakePlayer {

        private final Player viewer;
        /**
         * Assigned once per fake when it is constructed, so a fake keeps the same entity id across
         * spawn, move and remove.
         */
        private final int id = PacketEventsFakePlayers.entityId();
        private final UUID uuid = randomUuid();
        private final String name;
        /**
         * Set only after the spawn packets are sent; every packet method except remove returns
         * early while it is false.
         */
        private boolean spawned;
        /**
         * Tracks that a player-info entry was added, so remove() clears the tab entry even when
         * the entity was never marked spawned.
         */
        private boolean infoSent;
        private double x;
        private double y;
        private double z;
        private float yaw;
        private float pitch;

        PacketFakePlayer(Player viewer, String name) {
            this.viewer = viewer;
            // Null or empty names become "?", and names over 16 characters are cut, so a
            // 20-character name keeps its first 16.
            this.name = name == null || name.isEmpty()
                    ? "?" : (name.length() > 16 ? name.substring(0, 16) : name);
        }

        @Override
        public UUID uniqueId() {
            return uuid;
        }

        @Override
        public int entityId() {
            return id;
        }

        @Override
        public boolean spawned() {
            return spawned;
        }

        /** Only 1.19.3 and above use the unified player-info-update packet. */
        private boolean legacyInfo() {
            // True for every version below 1.19.3, which selects the older player-info packet and
            // its REMOVE_PLAYER cleanup.
            return !version.isNewerThanOrEquals(ServerVersion.V_1_19_3);
        }

        @Override
        public void spawn(double x, double y, double z, float yaw, float pitch) {
            // A second spawn call only repositions the existing fake rather than sending a
            // duplicate info entry and entity.
            if (spawned) {
                move(x, y, z, yaw, pitch);
                return;
            }
            UserProfile profile = new UserProfile(uuid, name);
            // The version check is kept in a local because the same choice later decides whether
            // the delayed tab removal is scheduled.
            boolean legacy = legacyInfo();
            if (legacy) {
                WrapperPlayServerPlayerInfo.PlayerData data = legacyData(profile);
                // Returning here leaves both spawned and infoSent false, so a later remove() sends
                // nothing.
                if (data == null) {
                    // the legacy player-info entry could not be built; skip spawning
                    return;
                }
                send(new WrapperPlayServerPlayerInfo(
                        WrapperPlayServerPlayerInfo.Action.ADD_PLAYER, data));
            } else {
                WrapperPlayServerPlayerInfoUpdate.PlayerInfo info =
                        new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(profile);
                info.setListed(false);
                info.setLatency(0);
                info.setGameMode(GameMode.SURVIVAL);
                send(new WrapperPlayServerPlayerInfoUpdate(
                        EnumSet.of(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER), info));
            }
            // Set before the spawn packet so that remove() always clears the info entry that was
            // just sent.
            infoSent = true;
            Location location = new Location(x, y, z, yaw, pitch);
            if (version.isNewerThanOrEquals(ServerVersion.V_1_20_2)) {
                // The dedicated player-spawn packet was merged into spawn entity with 1.20.2.
                send(new WrapperPlayServerSpawnEntity(id, uuid, EntityTypes.PLAYER,
                        location, yaw, 0, Vector3d.zero()));
            } else {
                send(new WrapperPlayServerSpawnPlayer(
                        id, uuid, location, new ArrayList<>()));
            }
            // Head rotation travels in its own packet, so without it the head would not face the
            // given yaw.
            send(new WrapperPlayServerEntityHeadLook(id, yaw));
            spawned = true;
            // The stored position and angles are the baseline that move() compares against to
            // decide whether to send anything.
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            if (legacy) {
                // drop the temporary legacy tab entry after a short delay
                scheduler.runAsyncLater(() -> {
                    // If remove() ran within the two seconds, spawned is false and it has already
                    // sent the legacy removal itself.
                    if (spawned) {
                        removeLegacyInfo();
                    }
                }, 2L, TimeUnit.SECONDS);
            }
        }

        @Override
        public void move(double x, double y, double z, float yaw, float pitch) {
            if (!spawned) {
                return;
            }
            // Each axis is compared to the last sent position with a 0.001-block tolerance.
            boolean moved = Math.abs(this.x - x) > 0.001
                    || Math.abs(this.y - y) > 0.001
                    || Math.abs(this.z - z) > 0.001;
            // Angles use a 0.1-degree tolerance; a yaw going from 90.0 to 90.05 with no position
            // change sends nothing and keeps 90.0 as the baseline, so small drifts add up until
            // they pass the limit.
            boolean turned = Math.abs(this.yaw - yaw) > 0.1
                    || Math.abs(this.pitch - pitch) > 0.1;
            if (!moved && !turned) {
                return;
            }
            // A single absolute teleport covers both position and body angles, so no relative move
            // packets are needed.
            send(new WrapperPlayServerEntityTeleport(id, new Vector3d(x, y, z), yaw, pitch, false));
            // The head-look packet is only needed when the angles changed; a pure position change
            // leaves the head as it was.
            if (turned) {
                send(new WrapperPlayServerEntityHeadLook(id, yaw));
            }
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        @Override
        public void swing() {
            if (spawned) {
                send(new WrapperPlayServerEntityAnimation(id,
                        WrapperPlayServerEntityAnimation.EntityAnimationType.SWING_MAIN_ARM));
            }
        }

        @Override
        public void hurt() {
            if (!spawned) {
                return;
            }
            if (version.isNewerThanOrEquals(ServerVersion.V_1_19_4)) {
                // 1.19.4+ clients read the red-tint hurt flash from this dedicated packet
                send(new WrapperPlayServerHurtAnimation(id, 0.0F));
            } else {
                send(new WrapperPlayServerEntityAnimation(id,
                        WrapperPlayServerEntityAnimation.EntityAnimationType.HURT));
            }
        }

        @Override
        public void pose(boolean sneaking, boolean sprinting) {
            if (!spawned) {
                return;
            }
            List<EntityData<?>> data = new ArrayList<>();
            // Bit 0x02 marks sneaking and 0x08 sprinting; sneaking alone gives 0x02 and both give
            // 0x0A.
            byte flags = (byte) ((sneaking ? 0x02 : 0) | (sprinting ? 0x08 : 0));
            // Index 0 is the entity flags byte, sent on every version.
            data.add(new EntityData(0, EntityDataTypes.BYTE, flags));
            // The pose entry at index 6 is only sent from 1.14 on, so older clients get just the
            // flags byte.
            if (version.isNewerThanOrEquals(ServerVersion.V_1_14)) {
                data.add(new EntityData(6, EntityDataTypes.ENTITY_POSE,
                        sneaking ? EntityPose.CROUCHING : EntityPose.STANDING));
            }
            send(new WrapperPlayServerEntityMetadata(id, data));
        }

        @Override
        public void mainHand(GameItem item) {
            if (!spawned) {
                return;
            }
            // A null item becomes an empty stack, which clears the hand; a null result means no
            // conversion worked and no equipment packet is sent, leaving whatever the fake last
            // held.
            ItemStack stack = stack(item);
            if (stack != null) {
                send(new WrapperPlayServerEntityEquipment(id, Collections.singletonList(
                        new Equipment(EquipmentSlot.MAIN_HAND, stack))));
            }
        }

        @Override
        public void remove() {
            // The entity is destroyed before its info entry is removed, and each flag is cleared
            // first so repeated calls send nothing.
            if (spawned) {
                spawned = false;
                send(new WrapperPlayServerDestroyEntities(id));
            }
            if (infoSent) {
                infoSent = false;
                // The version decides the packet form here as well, matching the packet that added
                // the entry during spawn.
                if (legacyInfo()) {
                    removeLegacyInfo();
                } else {
                    send(new WrapperPlayServerPlayerInfoRemove(uuid));
                }
            }
        }

        private void removeLegacyInfo() {
            WrapperPlayServerPlayerInfo.PlayerData data =
                    legacyData(new UserProfile(uuid, name));
            if (data != null) {
                send(new WrapperPlayServerPlayerInfo(
                        WrapperPlayServerPlayerInfo.Action.REMOVE_PLAYER, data));
            }
        }

        private void send(PacketWrapper<?> packet) {
            try {
                // Packets for a viewer who has left are dropped quietly, and any runtime failure
                // while sending is swallowed so the caller keeps going.
                if (viewer.isOnline()) {
                    manager.sendPacket(viewer, packet);
                }
            } catch (RuntimeException ignored) {
                // a packet failure is never worth taking the caller down
            }
        }
    }

    /**
     * Converts a game item to a PacketEvents stack, by its item type name first and then by its
     * Bukkit handle; {@code null} when neither works, so the fake shows unequipped.
     */
    private static ItemStack stack(GameItem item) {
        if (item == null) {
            return ItemStack.EMPTY;
        }
        try {
            // Bukkit-free lookup by item type name; item meta is dropped
            ItemType type = ItemTypes.getByName(item.type());
            if (type != null) {
                return ItemStack.builder().type(type).amount(1).build();
            }
        } catch (RuntimeException ignored) {
            // fall back to the Bukkit handle below
        }
        try {
            Object handle = item.handle();
            // Without a Bukkit item handle there is nothing left to convert, so the caller sends
            // no equipment packet.
            if (!(handle instanceof org.bukkit.inventory.ItemStack)) {
                return null;
            }
            return SpigotConversionUtil.fromBukkitItemStack(
                    (org.bukkit.inventory.ItemStack) handle);
        } catch (RuntimeException | LinkageError ex) {
            return null;
        }
    }

    /**
     * Builds the legacy player-info entry (below 1.19.3). Its constructor is resolved
     * reflectively by parameter shape; {@code null} when none fits or construction fails.
     */
    private static WrapperPlayServerPlayerInfo.PlayerData legacyData(UserProfile profile) {
        Class<?> dataClass = WrapperPlayServerPlayerInfo.PlayerData.class;
        // Matches the first public constructor with four parameters whose last three are
        // UserProfile, GameMode and int; the first parameter may be any reference type and
        // receives null.
        for (Constructor<?> constructor : dataClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != 4 || types[1] != UserProfile.class
                    || types[2] != GameMode.class || types[3] != int.class) {
                continue;
            }
            try {
                // The entry is built in survival mode with latency 0, the same values the newer
                // info packet sets during spawn.
                return (WrapperPlayServerPlayerInfo.PlayerData)
                        constructor.newInstance(null, profile, GameMode.SURVIVAL, 0);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                return null;
            }
        }
        // Reached when no constructor has the expected shape, which makes spawn skip the fake and
        // removeLegacyInfo send nothing.
        return null;
    }
}
