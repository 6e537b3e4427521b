// Stand-in for Minecraft's ServerLevel: a dimension with its entities; sounds and particles go to
// every player in it.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }

    public boolean addFreshEntity(Entity entity) {
        // Always accepted, even twice or with a UUID already present, which the game refuses;
        // every player in the level is sent the entity at once, with no tracking range.
        entities.add(entity);
        chunkSource.chunkMap.addEntity(entity);
        for (ServerPlayer player : players()) {
            player.connection.send(new ClientboundAddEntityPacket(entity.getId(), entity.getUUID(), entity.getX(),
                    entity.getY(), entity.getZ(), entity.getXRot(), entity.getYRot(), entity.getType(), 0,
                    entity.getDeltaMovement(), entity.getYRot()));
        }
        return true;
    }

    /** Heard by every player in the level except {@code except}. */
    public void playSeededSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch, long seed) {
        // Distance is ignored: every player in the level hears it, unlike the game, where only
        // players within the sound's range do.
        for (ServerPlayer player : players()) {
            if (player != except) {
                player.connection.send(new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch, seed));
            }
        }
    }

    /** Returns how many players were sent the particles. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        List<ServerPlayer> viewers = players();
        for (ServerPlayer player : viewers) {
            player.connection.send(new ClientboundLevelParticlesPacket(particle, false, false, x, y, z,
                    (float) xDist, (float) yDist, (float) zDist, (float) speed, count));
        }
        return viewers.size();
    }
}
