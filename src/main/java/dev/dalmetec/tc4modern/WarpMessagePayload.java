/*
 * Server-to-client notice of a warp change, carrying a signed amount and a kind index. On the
 * client, notificationKey picks a translation key for the change. The translated text is queued
 * into ClientKnowledge notifications with a millisecond timestamp. Gains in kinds 0 and 1 also
 * play the whisper sound.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WarpMessagePayload(int amount, int kind) implements CustomPacketPayload {
    public static final Type<WarpMessagePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tc4modern", "warp_message"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WarpMessagePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, WarpMessagePayload::amount,
            ByteBufCodecs.INT, WarpMessagePayload::kind,
            WarpMessagePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public String notificationKey() {
        // Zero amounts and kinds outside 0 to 2 produce no notice. Only kind 1 has a key for a
        // loss, which matches the amount -1 sent when WarpEventApplication removes sticky warp.
        if (amount == 0 || kind < 0 || kind > 2) return null;
        if (kind == 0) return amount > 0 ? "tc.addwarp" : null;
        if (kind == 1) return amount > 0 ? "tc.addwarpsticky" : "tc.removewarpsticky";
        return amount > 0 ? "tc.addwarptemp" : null;
    }

    public boolean whispers() {
        return amount > 0 && (kind == 0 || kind == 1);
    }

    public static void receive(WarpMessagePayload payload) {
        ClientReceiver.receive(payload);
    }

    private static final class ClientReceiver {
        static void receive(WarpMessagePayload payload) {
            var player = Minecraft.getInstance().player;
            String key = payload.notificationKey();
            // Nothing is shown while there is no client player or no key.
            if (player == null || key == null) return;

            // The timestamp is System.nanoTime converted to milliseconds, a monotonic clock rather
            // than wall time.
            ClientKnowledge.notifications.add(Component.translatable(key).getString(), System.nanoTime() / 1_000_000L);
            if (payload.whispers()) player.playSound(WarpNetwork.WHISPERS.get(), 0.5F, 1.0F);
        }
    }
}
