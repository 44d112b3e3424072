// Stand-in for net.minecraft.client.particle.ParticleProvider (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    Particle createParticle(T type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed);

    interface Sprite<T extends ParticleOptions> {
        TextureSheetParticle createParticle(T type, ClientLevel level, double x, double y, double z, double xSpeed,
                double ySpeed, double zSpeed);
    }
}
