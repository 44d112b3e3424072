/*
 * Network payload carrying one warp value and the ordinal of its WarpState.Kind. The client
 * handler writes that value into the local player's stored warp.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WarpSyncPayload(int value, int kind) implements CustomPacketPayload {
    public static final Type<WarpSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tc4modern",
            "warp_sync"));

    /**
     * Writes value first and then kind, each as an int; the field order must match on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WarpSyncPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT,
            WarpSyncPayload::value,
            ByteBufCodecs.INT,
            WarpSyncPayload::kind,
            WarpSyncPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Passes the payload to the nested receiver, which reads the client-side Minecraft instance.
     */
    public static void receive(WarpSyncPayload payload) {
        ClientReceiver.receive(payload);
    }

    private static final class ClientReceiver {
        static void receive(WarpSyncPayload payload) {
            var player = Minecraft.getInstance().player;
            // Payloads without a local player, or with a kind outside the three ordinals 0 to 2,
            // are ignored.
            if (player == null || payload.kind < 0 || payload.kind > 2)
                return;
            var state = PlayerWarp.load(player);
            // set clamps a negative value to zero before it is saved.
            state.set(WarpState.Kind.values()[payload.kind], payload.value);
            PlayerWarp.save(player, state);
        }
    }
}
