/*
 * Registers two payloads: a server-to-client bauble sync and an empty client-to-server request
 * that opens BaublesMenu. Both handlers queue their work with enqueueWork, so it runs on the main
 * game thread instead of the network thread.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
final class BaublesNetwork {
    @SubscribeEvent
    static void payloads(RegisterPayloadHandlersEvent event) {
        // Both payloads are registered under this version string, which the client and the server
        // compare.
        event.registrar("tc4-baubles-1")
                .playToClient(
                        BaublesSyncPayload.TYPE,
                        BaublesSyncPayload.CODEC,
                        (packet, context) -> context.enqueueWork(() -> BaublesSyncPayload.receive(packet)))
                .playToServer(
                        Open.TYPE,
                        Open.CODEC,
                        (packet, context) -> context.enqueueWork(() -> {
                            // Only a server-side player can open a menu; the title matches the one
                            // BaublesScreen always shows.
                            if (context.player() instanceof ServerPlayer player) {
                                player.openMenu(new SimpleMenuProvider(
                                        (id, inventory, who) -> new BaublesMenu(id, inventory),
                                        Component.translatable("container.crafting")));
                            }
                        }));
    }

    public record Open() implements CustomPacketPayload {
        static final Open INSTANCE = new Open();
        public static final Type<Open> TYPE = new Type<>(AlchemyContent.id("open_baubles"));
        /**
         * Open carries no data: the unit codec writes nothing and always decodes to INSTANCE.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC =
                StreamCodec.unit(INSTANCE);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
