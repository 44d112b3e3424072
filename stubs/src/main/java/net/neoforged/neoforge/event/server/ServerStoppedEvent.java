// Stand-in for net.neoforged.neoforge.event.server.ServerStoppedEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
