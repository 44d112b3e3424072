// Stand-in for net.minecraft.core.particles.ParticleOptions (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
