// Stand-in for net.minecraft.client.ParticleStatus (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client;

public enum ParticleStatus {
    ALL(0, "options.particles.all"),
    DECREASED(1, "options.particles.decreased"),
    MINIMAL(2, "options.particles.minimal");

    public final int id;
    public final String key;

    ParticleStatus(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
