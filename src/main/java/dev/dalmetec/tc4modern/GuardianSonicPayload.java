/*
 * Custom network payload holding one entity id. CODEC writes and reads it as a plain int through
 * ByteBufCodecs.INT, and type() returns the shared TYPE key registered under the guardian_sonic
 * id.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GuardianSonicPayload(int entity) implements CustomPacketPayload {
    public static final Type<GuardianSonicPayload> TYPE = new Type<>(AlchemyContent.id("guardian_sonic"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GuardianSonicPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, GuardianSonicPayload::entity, GuardianSonicPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
