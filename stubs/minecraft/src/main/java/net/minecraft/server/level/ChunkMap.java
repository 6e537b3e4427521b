// Stand-in for Minecraft's ChunkMap: the entity trackers by entity id, each of which tells viewers
// that its entity appeared or went away. This stand-in fills no trackers by itself.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ChunkMap {
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    public void addEntity(Entity entity) {
        entityMap.put(entity.getId(), new TrackedEntity(entity));
    }

    class TrackedEntity {
        private final Entity entity;
        private final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        /**
         * Every viewer but the entity itself gets it, whatever the distance, and only the spawn
         * packet with zero motion is sent; Minecraft checks range and also sends data, equipment
         * and motion.
         */
        public void updatePlayer(ServerPlayer viewer) {
            if (viewer != entity && seenBy.add(viewer)) {
                viewer.connection.send(new ClientboundAddEntityPacket(entity.getId(), entity.getUUID(), entity.getX(),
                        entity.getY(), entity.getZ(), entity.getXRot(), entity.getYRot(), entity.getType(), 0, Vec3.ZERO,
                        entity.getYRot()));
            }
        }

        public void removePlayer(ServerPlayer viewer) {
            if (seenBy.remove(viewer)) viewer.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
        }
    }
}
