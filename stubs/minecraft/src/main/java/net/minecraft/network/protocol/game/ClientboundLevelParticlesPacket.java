// Stand-in for Minecraft's ClientboundLevelParticlesPacket (particles at a place) as a plain record.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(net.minecraft.core.particles.ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, float xDist, float yDist, float zDist, float maxSpeed, int count) implements Packet<Object> {
}
