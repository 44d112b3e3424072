/*
 * Carries a single research key to the client, sent by ResearchClues.revealClue once a clue is
 * marked; the codec writes the key as one UTF-8 string under the research_clue id.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ResearchCluePayload(String key) implements CustomPacketPayload
{
    public static final Type<ResearchCluePayload> TYPE = new Type<>(ResourceLocation
        .fromNamespaceAndPath("tc4modern", "research_clue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ResearchCluePayload>
        CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8,
            ResearchCluePayload::key, ResearchCluePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
