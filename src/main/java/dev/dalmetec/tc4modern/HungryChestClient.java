/*
 * Draws the hungry chest block entity with its own single-chest model: a base, a lid, and a knob
 * that swings with the lid. The model is built in the constructor. render turns the block's facing
 * and the Tile's openness into a lid angle for each frame.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HungryChestClient {
    @SubscribeEvent
    static void register(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(HungryChest.TILE.get(), Renderer::new);
    }

    static final class Renderer implements BlockEntityRenderer<HungryChest.Tile> {
        final ModelPart lid;
        final ModelPart knob;
        final ModelPart base;

        Renderer(BlockEntityRendererProvider.Context context) {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition meshRoot = mesh.getRoot();
            // The lid and knob share a hinge offset of (1 or 8, 7, 15), so one xRot turns both
            // about the same back edge. The base sits at (1, 6, 1). All three use one 64 by 64
            // texture.
            meshRoot.addOrReplaceChild("lid", CubeListBuilder.create().texOffs(0,0)
                    .addBox(0.0F, -5.0F, -14.0F, 14.0F, 5.0F, 14.0F), PartPose.offset(1.0F,7.0F,15.0F));
            meshRoot.addOrReplaceChild("knob", CubeListBuilder.create().texOffs(0,0)
                    .addBox(-1.0F, -2.0F, -15.0F, 2.0F, 4.0F, 1.0F), PartPose.offset(8.0F,7.0F,15.0F));
            meshRoot.addOrReplaceChild("base", CubeListBuilder.create().texOffs(0,19)
                    .addBox(0.0F, 0.0F, 0.0F, 14.0F, 10.0F, 14.0F), PartPose.offset(1.0F,6.0F,1.0F));
            ModelPart root = LayerDefinition.create(mesh, 64, 64).bakeRoot();
            this.lid = root.getChild("lid");
            this.knob = root.getChild("knob");
            this.base = root.getChild("base");
        }

        @Override
        public void render(HungryChest.Tile tile, float partialTick, PoseStack poses,
                           MultiBufferSource buffers, int light, int overlay) {
            poses.pushPose();
            // Moves to the block's top centre, turns by the facing, flips Y and Z into model
            // space, then shifts back a half block so the parts' pixel offsets line up with the
            // block.
            poses.translate(0.5, 1.0, 0.5);
            poses.mulPose(Axis.YP.rotationDegrees(-tile.getBlockState().getValue(HungryChest.FACING).toYRot()));
            poses.scale(1.0F, -1.0F, -1.0F);
            poses.translate(-0.5, 0.0, -0.5);
            // Openness is eased with a cube before becoming an angle from 0 to -π/2. For example,
            // openness 0.2 gives open 0.8 and 0.512 once cubed, so the angle is -0.488·π/2, about
            // -0.77 radians.
            float open = 1.0F - tile.getOpenNess(partialTick);
            this.lid.xRot = this.knob.xRot = -(1.0F - open * open * open) * (float) Math.PI / 2.0F;
            VertexConsumer out = buffers.getBuffer(RenderType.entityCutout(
                    AlchemyContent.id("textures/models/chesthungry.png")));
            this.lid.render(poses, out, light, overlay);
            this.knob.render(poses, out, light, overlay);
            this.base.render(poses, out, light, overlay);
            poses.popPose();
        }
    }
}
