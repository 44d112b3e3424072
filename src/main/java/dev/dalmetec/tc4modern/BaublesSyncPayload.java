/*
 * Carries a player's four bauble stacks from the server and writes them into the local player's
 * BaublesInventory. The codec writes the fields in the order amulet, first ring, second ring,
 * belt, and receive stores them at container indices 0-3 in the same order, matching the menu's
 * bauble slots. receive is reached through BaublesNetwork's handler, which queues it on the main
 * client thread.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

public record BaublesSyncPayload(
        ItemStack amulet,
        ItemStack firstRing,
        ItemStack secondRing,
        ItemStack belt) implements CustomPacketPayload {
    public static final Type<BaublesSyncPayload> TYPE =
            new Type<>(AlchemyContent.id("baubles_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BaublesSyncPayload> CODEC =
            StreamCodec.composite(
                    ItemStack.OPTIONAL_STREAM_CODEC,
                    BaublesSyncPayload::amulet,
                    ItemStack.OPTIONAL_STREAM_CODEC,
                    BaublesSyncPayload::firstRing,
                    ItemStack.OPTIONAL_STREAM_CODEC,
                    BaublesSyncPayload::secondRing,
                    ItemStack.OPTIONAL_STREAM_CODEC,
                    BaublesSyncPayload::belt,
                    BaublesSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void receive(BaublesSyncPayload payload) {
        Client.receive(payload);
    }

    private static final class Client {
        static void receive(BaublesSyncPayload payload) {
            LocalPlayer player = Minecraft.getInstance().player;
            // Drops the update when no client player exists, for example before a world is joined.
            if (player == null) {
                return;
            }
            var slots = BaublesInventory.of(player);
            slots.setItem(0, payload.amulet());
            slots.setItem(1, payload.firstRing());
            slots.setItem(2, payload.secondRing());
            slots.setItem(3, payload.belt());
        }
    }
}
