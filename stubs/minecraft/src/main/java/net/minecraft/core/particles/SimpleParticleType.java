// Stand-in for Minecraft's SimpleParticleType: a particle without extra data, its own options.
package net.minecraft.core.particles;

public final class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
