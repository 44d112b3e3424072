/*
 * Registers the warp sounds and the client-bound payloads on the mod event bus, and sends a
 * player's full warp state. The two DeferredHolder fields point at the same ids that sounds
 * registers, so they resolve once registration has run. register binds each payload type and codec
 * to its client receive method under version "1". sync sends one WarpSyncPayload per WarpState
 * kind, with the kind's value and ordinal.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class WarpNetwork {
    /**
     * Bound to the entry that sounds registers under the same id; WarpMessagePayload calls get()
     * on it when playing the whisper.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> WHISPERS =
            DeferredHolder.create(Registries.SOUND_EVENT, AlchemyContent.id("whispers"));
    public static final DeferredHolder<SoundEvent, SoundEvent> HEARTBEAT =
            DeferredHolder.create(Registries.SOUND_EVENT, AlchemyContent.id("heartbeat"));

    @SubscribeEvent
    public static void sounds(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, helper -> {
            helper.register(AlchemyContent.id("whispers"), SoundEvent.createVariableRangeEvent(AlchemyContent.id("whispers")));
            helper.register(AlchemyContent.id("heartbeat"), SoundEvent.createVariableRangeEvent(AlchemyContent.id("heartbeat")));
        });
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Each handler is registered with playToClient, so these payloads only travel from server
        // to client.
        event.registrar("1")
                .playToClient(GuardianSonicPayload.TYPE, GuardianSonicPayload.CODEC,
                        (payload, ctx) -> GuardianClient.sonic(payload.entity()))
                .playToClient(ResearchCompletedPayload.TYPE, ResearchCompletedPayload.CODEC,
                        (payload, ctx) -> ResearchCompletedPayload.receive(payload))
                .playToClient(WarpMiscPayload.TYPE, WarpMiscPayload.CODEC,
                        (payload, ctx) -> WarpMiscPayload.receive(payload))
                .playToClient(WarpSyncPayload.TYPE, WarpSyncPayload.CODEC,
                        (payload, ctx) -> WarpSyncPayload.receive(payload))
                .playToClient(WarpMessagePayload.TYPE, WarpMessagePayload.CODEC,
                        (payload, ctx) -> WarpMessagePayload.receive(payload));
    }

    /**
     * Sends every kind, so the client gets the whole warp state; WarpEventApplication sends only
     * the changed sticky value.
     */
    public static void sync(ServerPlayer player) {
        WarpState warp = PlayerWarp.load(player);
        // The ordinal tells the client which kind each value belongs to, so reordering
        // WarpState.Kind changes what clients read.
        for (WarpState.Kind kind : WarpState.Kind.values()) {
            PacketDistributor.sendToPlayer(player, new WarpSyncPayload(warp.get(kind), kind.ordinal()));
        }
    }
}
