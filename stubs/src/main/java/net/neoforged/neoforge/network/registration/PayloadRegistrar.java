// Stand-in for net.neoforged.neoforge.network.registration.PayloadRegistrar (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload types with their codecs and handlers, under one channel version. */
public class PayloadRegistrar {
    public String version;
    /**
     * Only copied from one registrar to the next and never passed to register, so it changes
     * nothing here; in NeoForge it lets a connection go ahead when the other side lacks these
     * payloads.
     */
    public boolean optional;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, null, PacketFlow.CLIENTBOUND, version);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, null, handler, PacketFlow.SERVERBOUND, version);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, handler, null, version);
        return this;
    }

    public PayloadRegistrar versioned(String version) {
        PayloadRegistrar copy = new PayloadRegistrar(version);
        copy.optional = optional;
        return copy;
    }

    public PayloadRegistrar optional() {
        PayloadRegistrar copy = new PayloadRegistrar(version);
        copy.optional = true;
        return copy;
    }
}
