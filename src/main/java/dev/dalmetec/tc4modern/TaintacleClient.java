/*
 * Draws all three tentacle sizes with one renderer built from four textured cubes: a root, a
 * repeated segment, and an orb and bulb at the tip. The chain's length, scale, sway and emergence
 * depend on the entity's height, variant and state. Each render call increments a counter that the
 * audit reads to confirm the renderer was used.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TaintacleClient {
    /**
     * Counts every render call. It is only read as greater than zero.
     */
    static int rendered;
    @SubscribeEvent static void register(EntityRenderersEvent.RegisterRenderers event) {
        // All three types share Renderer, so its choices branch on height and on the small and
        // giant flags.
        for (var holder : List.of(TaintacleContent.NORMAL, TaintacleContent.SMALL, TaintacleContent.GIANT))
            event.registerEntityRenderer(holder.get(), Renderer::new);
    }

    static final class Renderer extends EntityRenderer<Taintacle> {
        static final ResourceLocation TEX = AlchemyContent.id("textures/models/taintacle.png");
        /**
         * Each part is baked once per renderer, from a different region of the 64 by 64 texture.
         */
        final ModelPart root = cube(0, 0, 8), segment = cube(0, 16, 8), orb = cube(0, 56, 4), bulb = cube(0, 32, 12);
        Renderer(EntityRendererProvider.Context context) { super(context); shadowRadius = .25F; }
        static ModelPart cube(int u, int v, int size) {
            MeshDefinition mesh = new MeshDefinition();
            mesh.getRoot().addOrReplaceChild("cube", CubeListBuilder.create().texOffs(u, v).addBox(-size / 2F, -size / 2F, -size / 2F, size, size, size), PartPose.ZERO);
            return LayerDefinition.create(mesh, 64, 64).bakeRoot();
        }
        @Override public ResourceLocation getTextureLocation(Taintacle entity) { return TEX; }
        @Override public void render(Taintacle entity, float yaw, float partial, PoseStack poseStack, MultiBufferSource buffers, int light) {
            // The scale of -1 on X and Y flips the model so that negative Y steps below run up the
            // tentacle.
            rendered++; poseStack.pushPose(); poseStack.mulPose(Axis.YP.rotationDegrees(180 - yaw)); poseStack.scale(-1, -1, 1);
            float h = entity.getBbHeight(), age = entity.tickCount + partial;
            // Emerges from the ground over the first h * 10 ticks.
            float rise = Math.max(0, (h * 10 - age) / (h * 10)) * h;
            // Only height 3 uses the 0.6 offset, so the small and giant types get 1.2.
            poseStack.translate(0, -1.5 + (h == 3 ? .6 : 1.2) + rise, 0);
            // Scale works out to 1 for normal, about 0.33 for small and 2 × 1.33 ≈ 2.66 for giant.
            float size = (h / 3) * (entity.giant() ? 1.33F : 1);
            poseStack.scale(size, size, size); poseStack.translate(0, 0.75, 0);
            VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(TEX));
            root.render(poseStack, out, light, OverlayTexture.NO_OVERLAY);
            // The loop draws length minus one segments, so normal gets 9, small 5 and giant 13,
            // and the orb and bulb cap the chain.
            int length = entity.small() ? 6 : entity.giant() ? 14 : 10;
            // Adds 0.0125 while hurt or attacking and subtracts it otherwise. This local value is
            // only used for this frame.
            float fi = entity.flailIntensity + (entity.hurtTime > 0 || entity.attackTicks > 0 ? .0125F : -.0125F);
            // An agitated tentacle sways about three times as fast around X.
            float fs = entity.agitated() ? 3 : .9875F;
            for (int i = 0; i < length - 1; ++i) {
                // Each step shrinks by 0.88 and moves half a unit along the chain, so the segments
                // taper. For example, the tenth segment is 0.88^10 ≈ 0.28 of the root's size.
                poseStack.scale(.88F, .88F, .88F); poseStack.translate(0, -0.5, 0);
                poseStack.mulPose(Axis.ZP.rotation(.1F / fi * (float) Math.sin(age * .15 - i / 2F)));
                poseStack.mulPose(Axis.XP.rotation(.15F * fi * (float) Math.sin(age * .1 * fs - i / 2F)));
                segment.render(poseStack, out, light, OverlayTexture.NO_OVERLAY);
            }
            poseStack.scale(.88F, .88F, .88F); poseStack.translate(0, -0.5, 0);
            // 0xF000F0 is full block and sky light, so the tip looks self-lit.
            orb.render(poseStack, out, 0xF000F0, OverlayTexture.NO_OVERLAY); bulb.render(poseStack, out, 0xF000F0, OverlayTexture.NO_OVERLAY);
            // The base render runs after popPose, so it gets the caller's unmodified pose.
            poseStack.popPose(); super.render(entity, yaw, partial, poseStack, buffers, light);
        }
    }
}
