/*
 * Carries a client request to combine two named entries at an open research table, encoded by
 * CODEC as a var-int menu id and two UTF-8 strings. handle ignores it unless the sender's open
 * menu matches. It then combines against the player's persistent data and sends the status string
 * back.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CombinePayload(int menuId, String first, String second)
        implements CustomPacketPayload
{
    public static final Type<CombinePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tc4modern", "combine"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CombinePayload>
            CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CombinePayload::menuId,
            ByteBufCodecs.STRING_UTF8, CombinePayload::first,
            ByteBufCodecs.STRING_UTF8, CombinePayload::second,
            CombinePayload::new);

    @Override public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(CombinePayload p, IPayloadContext ctx)
    {
        // Only a server-side player can act; anything else is dropped.
        if (!(ctx.player() instanceof ServerPlayer player)) {
            return;
        }
        // The open container is the authority.
        if (!(player.containerMenu instanceof ResearchTableMenu menu) ||
                menu.containerId != p.menuId ||
                !menu.stillValid(player)) {
            // A stale menu id, a different open menu or a table the player can no longer use ends
            // the request with no reply.
            return;
        }

        // The result is a status string, and the menu's bonus is passed into the combination.
        String result = ResearchKnowledge.combine(
                player.getPersistentData(), p.first, p.second, menu.bonus);
        // The table is marked changed only for a combined: result or no_combination; any other
        // status leaves it untouched.
        if (result.startsWith("combined:") ||
                result.equals("no_combination")) {
            menu.table.setChanged();
        }
        // Every accepted request broadcasts menu changes and syncs the status to the client,
        // whatever the result.
        menu.broadcastChanges();
        ThaumometerItem.sync(player, result);
    }
}
