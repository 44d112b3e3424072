// Stand-in for net.neoforged.neoforge.event.server.ServerStartingEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
