// Stand-in for net.neoforged.neoforge.network.handling.IPayloadHandler (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
