/*
 * Registers client-side parts for the primal arrows on the mod bus: a "pull" item property for the
 * bone bow and a renderer for ArrowEntity. The renderer draws a textured arrow shaft whose alpha
 * fades with the entity's groundTicks. It then draws a camera-facing, animated wisp tinted by the
 * synced element type.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD)
public final class PrimalArrowsClient {
    static int rendered;
    /**
     * Pull is the ticks drawn so far while the entity is using this exact stack, otherwise 0.
     * enqueueWork runs the registration on the main thread.
     */
    @SubscribeEvent static void setup(FMLClientSetupEvent event) { event.enqueueWork(() -> { var bow = PrimalArrows.bow(); ItemProperties.register(bow, AlchemyContent.id("pull"), (s, l, e, seed) -> e != null && e.isUsingItem() && e.getUseItem() == s ? s.getUseDuration(e) - e.getUseItemRemainingTicks() : 0F); }); }
    @SubscribeEvent static void renderers(EntityRenderersEvent.RegisterRenderers event) { event.registerEntityRenderer(PrimalArrows.ENTITY.get(), Renderer::new); }
    static final class Renderer extends EntityRenderer<PrimalArrows.ArrowEntity> {
        static final ResourceLocation ARROW = ResourceLocation.withDefaultNamespace("textures/entity/projectiles/arrow.png");
        static final ResourceLocation WISP = AlchemyContent.id("textures/misc/wisp.png");
        /**
         * Wisp tints indexed by element type, in the same order as NAMES.
         */
        static final int[] COLORS = {0xFFFF7E, 0xFF3C01, 0x0090FF, 0x00A000, 0xEECCFF, 0x555577};
        Renderer(EntityRendererProvider.Context context) { super(context); }
        @Override public ResourceLocation getTextureLocation(PrimalArrows.ArrowEntity arrow) { return ARROW; }
        @Override public void render(PrimalArrows.ArrowEntity arrow, float yaw, float partialTick, PoseStack pose,
                MultiBufferSource buffers, int light) {
            rendered++;
            // Alpha goes from 1 while flying to 0 after 100 ground ticks; 25 ground ticks give
            // 0.75.
            float alpha = (100 - arrow.groundTicks) / 100F;
            pose.pushPose();
            // Interpolated yaw and pitch align the model's X axis with the flight direction.
            pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, arrow.yRotO, arrow.getYRot()) - 90));
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, arrow.xRotO, arrow.getXRot())));
            // After an impact the arrow wobbles, shrinking as shakeTime counts down.
            float shake = arrow.shakeTime - partialTick;
            if (shake > 0) pose.mulPose(Axis.ZP.rotationDegrees(-Mth.sin(shake * 3) * shake));
            pose.mulPose(Axis.XP.rotationDegrees(45));
            // Scale 0.05625 maps the 16-unit shaft to 0.9 blocks.
            pose.scale(.05625F, .05625F, .05625F);
            pose.translate(-4, 0, 0);
            VertexConsumer arrowBuffer = buffers.getBuffer(NodeRenderTypes.additive(ARROW));
            // Alpha byte from the fade, clamped to 0-255, over opaque white.
            int white = Math.max(0, Math.min(255, (int) (alpha * 255))) << 24 | 0xFFFFFF;
            // End cap at x=-7, using the texture strip from v 0.15625 to 0.3125.
            quad(pose, arrowBuffer, new float[][] {
                {-7, -2, -2, 0, .15625F}, {-7, -2, 2, .15625F, .15625F},
                {-7, 2, 2, .15625F, .3125F}, {-7, 2, -2, 0, .3125F}
            }, white, light);
            // After the 45° tilt, four 90° turns draw the shaft as two crossed planes, each drawn
            // once per facing.
            for (int i = 0; i < 4; i++) {
                pose.mulPose(Axis.XP.rotationDegrees(90));
                quad(pose, arrowBuffer, new float[][] {{-8, -2, 0, 0, 0}, {8, -2, 0, .5F, 0},
                    {8, 2, 0, .5F, .15625F}, {-8, 2, 0, 0, .15625F}}, white, light);
            }
            pose.popPose();
            pose.pushPose();
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            // One frame per tick from a 4x4 sheet; tickCount 22 gives frame 6 at u 0.5, v 0.25.
            int frame = arrow.tickCount % 16;
            float u = frame % 4 * .25F, v = frame / 4 * .25F;
            // Entropy (type 5) uses translucent blending; the other types are drawn additively.
            VertexConsumer wisp = buffers.getBuffer(arrow.type() < 5 ? NodeRenderTypes.additive(WISP) :
                    RenderType.entityTranslucent(WISP));
            // Keeps the fade alpha and swaps in the element tint.
            int color = white & 0xFF000000 | COLORS[arrow.type()];
            // Offsets of 0.2499 keep the UVs just inside one 0.25 cell. Light 0xF000F0 is full
            // brightness, so the wisp ignores world light.
            quad(pose, wisp, new float[][] {
                {-.5F, -.5F, 0, u + .2499F, v + .2499F}, {.5F, -.5F, 0, u, v + .2499F},
                {.5F, .5F, 0, u, v}, {-.5F, .5F, 0, u + .2499F, v}
            }, color, 0xF000F0);
            pose.popPose();
            super.render(arrow, yaw, partialTick, pose, buffers, light);
        }
        /**
         * Each vertex uses the current pose, the shared color and light, no overlay, and a +Z
         * normal transformed by the pose.
         */
        static void quad(PoseStack pose, VertexConsumer buffer, float[][] vertices, int color, int light) {
            for (float[] vertex : vertices) buffer.addVertex(pose.last().pose(), vertex[0], vertex[1], vertex[2])
                    .setColor(color).setUv(vertex[3], vertex[4]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(pose.last(), 0, 0, 1);
        }
    }
}
