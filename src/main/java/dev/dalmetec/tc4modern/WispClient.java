/*
 * Registers, on the client only, the wisp's renderer and the fx hook that Wisp calls every client
 * tick. The hook ticks mote particles and draws a bolt once for each new ZAP_SERIAL value. The
 * renderer draws two camera-facing additive quads, an animated aspect-tinted sprite and a pulsing
 * overlay, and counts its draws in rendered for WispAudit.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WispClient {
    /**
     * Incremented once per live wisp drawn, per frame; WispAudit only checks that it is above
     * zero.
     */
    public static int rendered;

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer((EntityType) WispContent.WISP.get(), Renderer::new);
        Wisp.fx = wisp -> {
            WispMoteParticle.tick(wisp);
            int serial = wisp.getEntityData().get(Wisp.ZAP_SERIAL);
            // zapSeen and the serial both start at 0, so no bolt shows before the first zap, while
            // a wisp first seen after zapping draws its latest bolt once.
            if (serial != wisp.zapSeen) {
                wisp.zapSeen = serial;
                // The target may not be loaded on this client, giving null; the serial is still
                // marked seen, so that zap is skipped rather than retried.
                Entity target = wisp.level().getEntity(wisp.getEntityData().get(Wisp.ZAP_TARGET));
                if (target != null) {
                    // The bolt runs from the sprite's centre height (0.45, matching the render
                    // offset) to 0.7 below the target's eyes.
                    NodeBoltParticle.spawn((ClientLevel) wisp.level(),
                            wisp.getX(), wisp.getY() + 0.45, wisp.getZ(),
                            target.getX(), target.getEyeY() - 0.7, target.getZ(),
                            3, 0.4F, 4, 0, 0.03F);
                }
            }
        };
    }

    static final class Renderer extends EntityRenderer<Wisp> {
        static final ResourceLocation TEX = AlchemyContent.id("textures/misc/wisp.png");
        static final ResourceLocation PARTICLES = AlchemyContent.id("textures/misc/particles.png");

        Renderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation getTextureLocation(Wisp wisp) {
            return TEX;
        }

        @Override
        public void render(Wisp wisp, float yaw, float partial, PoseStack poseStack, MultiBufferSource buffers, int light) {
            if (!wisp.isAlive()) {
                return;
            }
            rendered++;
            poseStack.pushPose();
            poseStack.translate(0, 0.45, 0);
            // Rotating by the camera orientation turns the quads to face the viewer.
            poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
            // frame cycles through 0..15 with the tick count. On the 4x4 wisp sheet, frame 6 gives
            // column 2 and row 1, so u 0.5 and v 0.25.
            int frame = wisp.tickCount % 16;
            int color = wisp.aspect() == null ? 0 : wisp.aspect().getColor();
            float r = (color >> 16 & 255) / 255.0F;
            float g = (color >> 8 & 255) / 255.0F;
            float b = (color & 255) / 255.0F;
            // Hurt flash: red is forced to full and the other channels are dimmed.
            if (wisp.hurtTime > 0) {
                r = 1.0F;
                g *= 0.85F;
                b *= 0.85F;
            }
            quad(poseStack, buffers, TEX, 1.0F, (frame % 4) / 4.0F, (frame / 4) / 4.0F, 0.25F, r, g, b);
            // Overlay half-size swings between 0.3 and 0.5 with the sine of ticks/10. It uses cell
            // frame of row 5 on a 16x16 sheet, so frame 3 gives u 3/16 and v 5/16.
            quad(poseStack, buffers, PARTICLES, 0.4F + (float) Math.sin((wisp.tickCount + partial) / 10.0F) * 0.1F,
                    frame / 16.0F, 5 / 16.0F, 1 / 16.0F, 1.0F, 1.0F, 1.0F);
            poseStack.popPose();
            super.render(wisp, yaw, partial, poseStack, buffers, light);
        }

        static void quad(PoseStack poseStack, MultiBufferSource buffers, ResourceLocation texture, float size,
                float u, float v, float step, float r, float g, float b) {
            VertexConsumer out = buffers.getBuffer(NodeRenderTypes.additive(texture));
            Matrix4f m = poseStack.last().pose();
            // size is a half-width. u runs from u+step at -x to u at +x, and v+step sits at the
            // bottom edge, all at full alpha.
            out.addVertex(m, -size, -size, 0).setUv(u + step, v + step).setColor(r, g, b, 1.0F);
            out.addVertex(m, size, -size, 0).setUv(u, v + step).setColor(r, g, b, 1.0F);
            out.addVertex(m, size, size, 0).setUv(u, v).setColor(r, g, b, 1.0F);
            out.addVertex(m, -size, size, 0).setUv(u + step, v).setColor(r, g, b, 1.0F);
        }
    }
}
