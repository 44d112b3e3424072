// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** What a payload handler knows about the payload it got: the receiving side's player, and how to run work there. */
public interface IPayloadContext {
    /** The player the payload is about: the sender on the server, the local player on the client. */
    Player player();

    /** The direction the payload travelled. */
    PacketFlow flow();

    /** Runs the work on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);
}
