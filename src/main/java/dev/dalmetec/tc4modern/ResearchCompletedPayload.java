/*
 * Tells the client a research was completed, carrying its key as one UTF-8 string. On receipt the
 * key is looked up in ResearchCategories and, if it names a non-virtual research, queued as a
 * ResearchPopup. The Minecraft client is only touched inside the nested ClientReceiver.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;

public record ResearchCompletedPayload(String key) implements CustomPacketPayload
{
    public static final Type<ResearchCompletedPayload> TYPE = new Type<>(
        AlchemyContent.id("research_completed"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ResearchCompletedPayload>
        CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8,
            ResearchCompletedPayload::key, ResearchCompletedPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void receive(ResearchCompletedPayload payload)
    {
        ClientReceiver.receive(payload);
    }

    private static final class ClientReceiver
    {
        static void receive(ResearchCompletedPayload payload)
        {
            // Without a local player the payload is ignored.
            if (Minecraft.getInstance().player == null)
                return;
            ResearchItem research = ResearchCategories.getResearch(payload.key());
            // Unknown keys and virtual research queue no popup.
            if (research != null && !research.isVirtual())
                ResearchPopup.enqueue(research);
        }
    }
}
