// Stand-in for net.neoforged.neoforge.event.server.ServerStartedEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
