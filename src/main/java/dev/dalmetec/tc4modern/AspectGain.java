/*
 * Carries aspect gains from the server to the client and animates them there. The send methods
 * pack the positive amounts into a CompoundTag keyed by aspect tag and send it as a Payload.
 * Network registers that payload; its handler queues receive onto the client main thread. receive
 * posts a translated notification, queues one Flying icon per unit gained, and plays a
 * rate-limited pickup sound. Hud draws the icons each frame along a curve toward the top-right
 * corner, clears them on logout, and shares the static flying list and lastSound with receive.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

public final class AspectGain {
    private AspectGain() {}

    /**
     * The whole gain travels as one compound tag, written by CODEC as a single COMPOUND_TAG field.
     */
    public record Payload(CompoundTag aspects) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Payload> TYPE = new CustomPacketPayload.Type<>(AlchemyContent.id("aspect_gain"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Payload::aspects, Payload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void send(ServerPlayer player, AspectList gained) {
        // A null or empty list sends nothing.
        if (gained == null || gained.size() == 0) return;
        CompoundTag tag = new CompoundTag();
        for (Aspect a : gained.getAspects()) {
            // Only positive amounts are written. For example, ignis 3 with aqua 0 becomes
            // {ignis:3}. If no amount is positive, the tag stays empty and the check below skips
            // the send.
            if (gained.getAmount(a) > 0) tag.putInt(a.getTag(), gained.getAmount(a));
        }
        if (!tag.isEmpty()) PacketDistributor.sendToPlayer(player, new Payload(tag));
    }

    public static void send(ServerPlayer player, Aspect aspect, int amount) {
        send(player, new AspectList().add(aspect, amount));
    }

    /**
     * startX and startY are fractions of the screen size. created and expire are millisecond
     * timestamps from nanoTime, and expire is always 1500 ms after created.
     */
    record Flying(Aspect aspect, float startX, float startY, long created, long expire) {}
    static List<Flying> flying = new ArrayList<>();
    /**
     * A wall-clock deadline from currentTimeMillis; no pickup sound plays before it.
     */
    static long lastSound;

    static void receive(Payload payload) {
        Minecraft mc = Minecraft.getInstance();
        // A payload that arrives without a player or level is dropped, not saved for later.
        if (mc.player == null || mc.level == null) return;
        for (String key : payload.aspects().getAllKeys()) {
            Aspect a = Aspect.getAspect(key);
            int amount = payload.aspects().getInt(key);
            if (a == null || amount <= 0) continue;
            // The placeholders are filled by plain string replacement, not formatting: %s gets the
            // amount and %n gets the aspect name.
            String text = Component.translatable("tc.addaspectpool").getString()
                    .replace("%s", String.valueOf(amount)).replace("%n", a.getName());
            ClientKnowledge.notifications.add(text, System.nanoTime() / 1_000_000L, a.getImage(), a.getColor());
            // One icon is queued per unit, so a gain of 5 gives 5 icons. Each icon starts after a
            // random delay of 0 to 999 ms, from a point within 0.4 to 0.6 of the screen width and
            // height.
            for (int i = 0; i < amount; i++) {
                long t = System.nanoTime() / 1_000_000L + mc.level.random.nextInt(1000);
                flying.add(new Flying(a, 0.4f + mc.level.random.nextFloat() * 0.2f,
                        0.4f + mc.level.random.nextFloat() * 0.2f, t, t + 1500L));
            }
            // Limits the sound to at most one per 100 ms, including across the several aspects of
            // a single payload.
            if (System.currentTimeMillis() > lastSound) {
                mc.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1f,
                        0.9f + mc.level.random.nextFloat() * 0.2f);
                lastSound = System.currentTimeMillis() + 100L;
            }
        }
    }

    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
    static final class Hud {
        @SubscribeEvent
        static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clears the list so icons from the session being left are not drawn later.
            flying.clear();
        }

        @SubscribeEvent
        static void render(RenderGuiEvent.Post event) {
            if (flying.isEmpty()) return;
            GuiGraphics gui = event.getGuiGraphics();
            long time = System.nanoTime() / 1_000_000L;
            // Expired icons are removed here. Icons whose start time is still in the future stay
            // in the list and are skipped inside the loop.
            flying.removeIf(f -> f.expire() < time);
            int width = gui.guiWidth();
            int height = gui.guiHeight();
            float mainAlpha = 0f;
            // Pending batched GUI draws are flushed first, so the depth and blend changes below
            // apply only to these icons.
            gui.flush();
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            for (Flying flight : flying) {
                if (flight.created() > time) continue;
                int startX = (int) (width * flight.startX());
                int startY = (int) (height * flight.startY());
                int endX = width;
                // The path ends 8 px above the top edge, at the right edge of the screen.
                int endY = -8;
                // The control point sits a quarter of the screen width to the right of the start,
                // at the same height. The icon therefore drifts right before it curves up.
                int bezierX = (int) (width * (0.25f + flight.startX()));
                int bezierY = (int) (height * flight.startY());
                // t runs from 0 to 1 over the icon's lifetime; for example, 750 ms into 1500 gives
                // t = 0.5.
                double t = (double) (time - flight.created()) / (flight.expire() - flight.created());
                // This is a quadratic Bezier curve. Take width 400 and startX 0.5: start is 200,
                // the control point is 300 and the end is 400. At t = 0.5, x = 0.25*200 + 0.5*300
                // + 0.25*400 = 300.
                double x = (1.0 - t) * (1.0 - t) * startX + 2.0 * (1.0 - t) * t * bezierX + t * t * endX;
                double y = (1.0 - t) * (1.0 - t) * startY + 2.0 * (1.0 - t) * t * bezierY + t * t * endY;
                float alpha = 1f;
                // The icon fades in over the first 30% of its life and out over the last 34%. For
                // example, t = 0.15 gives alpha 0.5, and t = 0.83 gives 1 - 0.17/0.34 = 0.5.
                if (t < 0.3f) alpha = (float) (t / 0.3f);
                else if (t > 0.66f) alpha = (float) (1f - (t - 0.66f) / 0.34f);
                mainAlpha = Math.max(mainAlpha, alpha);
                int c = flight.aspect().getColor();
                gui.pose().pushPose();
                gui.pose().translate(x, y, 0);
                // The 256 px texture is scaled by 0.075, about 19 px at full alpha, and shrinks as
                // the icon fades.
                gui.pose().scale(0.075f * alpha, 0.075f * alpha, 1f);
                // The colour is unpacked from the aspect's RGB int, and its opacity is capped at
                // 0.66 of the fade value.
                gui.setColor((c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, alpha * 0.66f);
                gui.blit(flight.aspect().getImage(), 0, 0, 0, 0, 256, 256, 256, 256);
                gui.pose().popPose();
            }
            // A 16 px book icon (256 × 0.0625) appears at the top-right corner while any icon is
            // visible. Its opacity matches the most visible icon.
            if (mainAlpha > 0f) {
                gui.setColor(1f, 1f, 1f, mainAlpha);
                gui.pose().pushPose();
                gui.pose().translate(width - 16, 0, 0f);
                gui.pose().scale(0.0625f, 0.0625f, 1f);
                gui.blit(AlchemyContent.id("textures/items/thaumonomicon.png"),
                        0, 0, 0, 0, 256, 256, 256, 256);
                gui.pose().popPose();
            }
            // Colour and depth test are reset so that later GUI drawing is not tinted or left
            // without depth testing.
            gui.setColor(1f, 1f, 1f, 1f);
            RenderSystem.enableDepthTest();
        }
    }

    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    static final class Network {
        @SubscribeEvent
        static void register(RegisterPayloadHandlersEvent event) {
            // receive touches client state and the shared flying list, so enqueueWork moves it
            // from the network thread onto the main thread.
            event.registrar("tc4-aspect-gain-1").playToClient(Payload.TYPE, Payload.CODEC,
                    (Payload payload, IPayloadContext context) -> context.enqueueWork(() -> receive(payload)));
        }
    }
}
