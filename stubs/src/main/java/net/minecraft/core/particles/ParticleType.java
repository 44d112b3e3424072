// Stand-in for net.minecraft.core.particles.ParticleType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core.particles;

/** A kind of particle; the client creates its particles through the provider registered for it. */
public abstract class ParticleType<T extends ParticleOptions> {
    public final boolean overrideLimiter;
    /** The registry name, for messages (the game reads it from the registry). */
    public String name = "?";

    public ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    public boolean getOverrideLimiter() {
        return overrideLimiter;
    }

    @Override
    public String toString() {
        return name;
    }
}
