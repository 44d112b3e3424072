// Stand-in for net.minecraft.client.server.IntegratedServer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.server;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/** The single-player server that runs inside the client's process. */
public class IntegratedServer extends MinecraftServer {
    public final Minecraft minecraft;

    public IntegratedServer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Override
    public boolean isSingleplayer() {
        return true;
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }

    public boolean isPublished() {
        return false;
    }
}
