/*
 * Server-to-client payload carrying one event code that the client turns into a visual cue. Code 0
 * pulses the warp vignette and plays the heartbeat. Codes 1 and 2 start the mist or guardian pulse
 * on the shared WarpClientFog state. Other codes are ignored.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record WarpMiscPayload(int event) implements CustomPacketPayload {
    public static final Type<WarpMiscPayload> TYPE = new Type<>(AlchemyContent.id("warp_misc"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WarpMiscPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, WarpMiscPayload::event, WarpMiscPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void receive(WarpMiscPayload payload) {
        ClientReceiver.receive(payload);
    }

    private static final class ClientReceiver {
        static void receive(WarpMiscPayload payload) {
            var player = Minecraft.getInstance().player;
            // Nothing happens while no client player exists.
            if (player == null) return;
            switch (payload.event()) {
                case 0 -> {
                    WarpVignette.eventPulse();
                    player.playSound(WarpNetwork.HEARTBEAT.get(), 1.0F, 1.0F);
                }
                // Mist sets a full 2400-tick fog, while the guardian pulse only raises the
                // duration to 200, so it never shortens a running mist.
                case 1 -> WarpClientFog.state().mist();
                case 2 -> WarpClientFog.state().guardianPulse();
                default -> {
                }
            }
        }
    }
}
