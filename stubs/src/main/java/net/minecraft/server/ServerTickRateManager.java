// Stand-in for net.minecraft.server.ServerTickRateManager (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server;

/** The server's ticks per second; the launcher's command loop keeps to it, while tests tick as fast as they ask. */
public class ServerTickRateManager {
    public MinecraftServer server;
    public float tickrate = 20.0F;
    public boolean frozen;

    public ServerTickRateManager(MinecraftServer server) {
        this.server = server;
    }

    public void setTickRate(float rate) {
        this.tickrate = Math.max(rate, 1.0F);
    }

    public float tickrate() {
        return tickrate;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public boolean runsNormally() {
        return !frozen;
    }
}
