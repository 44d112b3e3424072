/*
 * Registers, on the client mod bus, a block entity renderer for the lamp entity type. The renderer
 * bakes a two-box nozzle model once, then on each frame draws it with the bore texture, turned by
 * orient toward the lamp's facing. When the block in front is an arcane bore base, it also draws a
 * second nozzle in that block, turned the opposite way.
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
import net.minecraft.core.Direction;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
final class ArcaneLampClient {
    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ArcaneLamps.ENTITY.get(), Renderer::new);
    }

    /** Draws the lamp nozzle using the bore texture. */
    static final class Renderer implements BlockEntityRenderer<ArcaneLamps.LampEntity> {
        /**
         * Baked once in the constructor and shared by every render call of this renderer.
         */
        final ModelPart nozzle;
        Renderer(BlockEntityRendererProvider.Context context) {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();
            // Both boxes lie along +x from 2.5 to 8 model pixels and are raised 8 pixels. After
            // render's half-block centring, the nozzle runs from near the centre to the east face,
            // in a 128×64 texture.
            root.addOrReplaceChild("nozzle1", CubeListBuilder.create().texOffs(106, 42).mirror().addBox(2.5F, -2, -2, 5, 4, 4), PartPose.offset(0, 8, 0));
            root.addOrReplaceChild("nozzle2", CubeListBuilder.create().texOffs(106, 51).mirror().addBox(7, -2.5F, -2.5F, 1, 5, 5), PartPose.offset(0, 8, 0));
            nozzle = LayerDefinition.create(mesh, 128, 64).bakeRoot();
        }

        /**
         * The unrotated model points east, so EAST needs no change. For example, UP first
         * translates by (.5, .5) and then rotates 90° about Z, which turns the boxes raised 8
         * pixels into a column rising from the block centre to the top face.
         */
        static void orient(PoseStack p, Direction d) {
            switch (d) {
                case DOWN -> { p.translate(-.5, .5, 0); p.mulPose(Axis.ZP.rotationDegrees(-90)); }
                case UP -> { p.translate(.5, .5, 0); p.mulPose(Axis.ZP.rotationDegrees(90)); }
                case NORTH -> p.mulPose(Axis.YP.rotationDegrees(90));
                case SOUTH -> p.mulPose(Axis.YP.rotationDegrees(270));
                case WEST -> p.mulPose(Axis.YP.rotationDegrees(180));
                default -> {}
            }
        }

        @Override
        public void render(ArcaneLamps.LampEntity lamp, float partialTick, PoseStack poseStack,
                           MultiBufferSource buffer, int light, int overlay) {
            Direction dir = lamp.facing();
            VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutout(AlchemyContent.id("textures/models/bore.png")));
            // When the lamp faces an arcane bore base, also draw a nozzle pointing back from the bore.
            if (lamp.getLevel() != null && lamp.getLevel().getBlockEntity(lamp.getBlockPos().relative(dir)) instanceof ArcaneBore.BaseEntity) {
                poseStack.pushPose();
                // Uses the same half-block centring as the main nozzle but shifted one block
                // toward the bore, so this nozzle is drawn inside the bore's cell.
                poseStack.translate(.5 + dir.getStepX(), dir.getStepY(), .5 + dir.getStepZ());
                orient(poseStack, dir.getOpposite());
                nozzle.render(poseStack, consumer, light, overlay);
                poseStack.popPose();
            }
            // Each draw sits between its own push and pop, so neither the bore-side transform nor
            // this one leaks into the other or into later rendering.
            poseStack.pushPose();
            poseStack.translate(0.5, 0.0, 0.5);
            orient(poseStack, dir);
            nozzle.render(poseStack, consumer, light, overlay);
            poseStack.popPose();
        }
    }
}
