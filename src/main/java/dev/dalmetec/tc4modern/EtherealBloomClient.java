/*
 * Draws the bloom's block entity from its growth and frame counters, using a renderer registered
 * for ENTITY. Each frame builds a camera-facing animated sprite, a small additive cube, two
 * crossed foliage layers and a crossed stalk, each one scaled by a growth factor taken from
 * growthCounter plus the partial tick. These factors stagger when the parts appear and when they
 * reach full size.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EtherealBloomClient {
    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(EtherealBloom.ENTITY.get(), Renderer::new);
    }

    public static final class Renderer implements BlockEntityRenderer<EtherealBloom.Entity> {
        final ModelPart cube;

        public Renderer(BlockEntityRendererProvider.Context context) {
            var mesh = new MeshDefinition();
            // The box runs from -8 to 8, offset by 8, so the model fills one whole block from 0 to
            // 1 before scaling.
            mesh.getRoot().addOrReplaceChild("cube", CubeListBuilder.create().texOffs(0, 0).mirror().addBox(-8, -8, -8, 16, 16, 16), PartPose.offset(8, 8, 8));
            cube = LayerDefinition.create(mesh, 64, 32).bakeRoot();
        }

        @Override
        public void render(EtherealBloom.Entity tile, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
            float growth = tile.growthCounter + partial;
            // Growth factors: scale1 rises from 0 to 1 over 100 ticks, and scale2 rises from 1/6
            // to 1.0 by tick 50. Scale3 starts at tick 33 and reaches 1 at 66, and scale4 starts
            // at 66 and reaches 0.7 at 99. At growth 50 these are 0.5, 1.0, about 0.52 and 0.
            float scale1 = Math.min(growth, 100) / 100;
            float scale2 = Math.min(growth, 50) / 60 + 0.1666666F;
            float scale3 = Mth.clamp(growth - 33, 0, 33) / 33;
            float scale4 = Mth.clamp(growth - 66, 0, 33) / 33 * 0.7F;
            pose.pushPose();
            pose.translate(0.5, scale1, 0.5);
            // Applying the camera rotation keeps the sprite facing the viewer, and it rises with
            // scale1.
            pose.mulPose(Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
            pose.scale(scale1, scale1, scale1);
            // Selects one of 32 horizontal texture slices from the counter, so the sprite animates
            // over 32 ticks.
            int frame = tile.counter % 32;
            quad(pose, buffers.getBuffer(NodeRenderTypes.get(true, false)), -1, 1, frame / 32F, (frame + 1) / 32F, 3 / 16F, 7 / 32F, 0xffaaddff, 220);
            pose.popPose();
            pose.pushPose();
            // The cube is scaled to scale4/4 wide and scale4/3 tall. Shifting it back by half of
            // each keeps it centred horizontally and vertically on height scale1.
            pose.translate(0.5 - scale4 / 8, scale1 - scale4 / 6, 0.5 - scale4 / 8);
            pose.scale(scale4 / 4, scale4 / 3, scale4 / 4);
            cube.render(pose, buffers.getBuffer(NodeRenderTypes.additive(AlchemyContent.id("textures/models/crystalcapacitor.png"))), light, overlay);
            pose.popPose();
            foliage(pose, buffers, 0.25F, 0, scale3, scale1, "purifier_leaves");
            foliage(pose, buffers, 0.6F, 45, scale4, scale1 * 0.7F, "purifier_leaves");
            pose.pushPose();
            pose.translate(0.5, 0.5, 0.5);
            // After the flip, a positive Y translation moves down in world space. The quad spans
            // scale1 around a centre of 0.5 - (1 - scale1)/2, so its bottom stays at 0. With
            // scale1 at 0.5, the centre is 0.25.
            pose.mulPose(Axis.XP.rotationDegrees(180));
            pose.translate(0, (1 - scale1) / 2, 0);
            pose.scale(scale2, scale1, scale2);
            var out = buffers.getBuffer(RenderType.entityTranslucent(AlchemyContent.id("textures/blocks/purifier_stalk.png")));
            // Four quads at z = 0, each rotated 90 degrees about Y, form two crossing planes, and
            // each plane is drawn from both faces.
            for (int i = 0; i < 4; i++) {
                quad(pose, out, -0.5F, 0.5F, 0, 1, 1, 0, 0xffffffff, 200);
                pose.mulPose(Axis.YP.rotationDegrees(90));
            }
            pose.popPose();
        }

        /**
         * Draws the same two-plane cross centred at the given height and turned by rotation, so
         * that layers stacked at 0 and 45 degrees do not overlap.
         */
        static void foliage(PoseStack pose, MultiBufferSource buffers, float height, float rotation, float width, float scaleY, String texture) {
            pose.pushPose();
            pose.translate(0.5, height, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(rotation));
            pose.mulPose(Axis.XP.rotationDegrees(180));
            pose.scale(width, scaleY, width);
            var out = buffers.getBuffer(RenderType.entityTranslucent(AlchemyContent.id("textures/blocks/" + texture + ".png")));
            for (int i = 0; i < 4; i++) {
                quad(pose, out, -0.5F, 0.5F, 0, 1, 1, 0, 0xffffffff, 200);
                pose.mulPose(Axis.YP.rotationDegrees(90));
            }
            pose.popPose();
        }

        /**
         * Emits one square in the local XY plane from min to max with a +Z normal. (min, min) gets
         * (u1, v1), and (max, max) gets (u0, v0). The light value comes as a fixed number from the
         * caller, not from the block's own light.
         */
        static void quad(PoseStack pose, VertexConsumer out, float min, float max, float u0, float u1, float v0, float v1, int color, int light) {
            var matrix = pose.last().pose();
            float[][] points = {{min, min, u1, v1}, {min, max, u1, v0}, {max, max, u0, v0}, {max, min, u0, v1}};
            for (var p : points) out.addVertex(matrix, p[0], p[1], 0).setColor(color).setUv(p[2], p[3]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose.last(), 0, 0, 1);
        }
    }
}
