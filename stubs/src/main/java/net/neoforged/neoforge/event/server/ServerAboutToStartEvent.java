// Stand-in for net.neoforged.neoforge.event.server.ServerAboutToStartEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
