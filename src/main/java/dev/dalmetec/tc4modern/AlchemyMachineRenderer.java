/*
 * Draws both alchemy machines around the block centre inside one push/pop, so no transform leaks
 * to later rendering. The centrifuge uses two baked box models on one texture: fixed top and
 * bottom caps, plus a crossbar, weights and core rotated about the vertical axis by the state's
 * rotation. The crystalizer uses OBJ parts. It is first turned so the model follows the stored
 * facing, then draws four relay crystals around its face. Each crystal spins with the rotation and
 * is tinted by the state's colour channels.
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
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public final class AlchemyMachineRenderer implements BlockEntityRenderer<AlchemyMachineEntity> {
    /**
     * Built once when the class loads and shared by every centrifuge: false gives the static caps,
     * true the spinning parts.
     */
    static final ModelPart FIXED = part(false);
    static final ModelPart SPIN = part(true);
    /**
     * Model files are loaded once here and shared by every crystalizer drawn.
     */
    static final ObjParts CRYSTALIZER = new ObjParts(AlchemyContent.id("models/crystalizer.obj"));
    static final ObjParts RELAY = new ObjParts(AlchemyContent.id("models/vis_relay.obj"));

    public AlchemyMachineRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Builds centrifuge geometry in pixel units around the origin over a 64x32 texture. With spin
     * set, the crossbar and two weights span x from -8 to 8, with a 3x8x3 core at the centre.
     * Otherwise, two 8x4x8 caps sit at y -8 to -4 and 4 to 8.
     */
    static ModelPart part(boolean spin) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        if (spin) {
            root.addOrReplaceChild("Crossbar",
                    CubeListBuilder.create().texOffs(16, 0).mirror().addBox(-4.0F, -1.0F, -1.0F, 8.0F, 2.0F, 2.0F),
                    PartPose.ZERO);
            root.addOrReplaceChild("Dingus1",
                    CubeListBuilder.create().texOffs(0, 16).mirror().addBox(4.0F, -3.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                    PartPose.ZERO);
            root.addOrReplaceChild("Dingus2",
                    CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-8.0F, -3.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                    PartPose.ZERO);
            root.addOrReplaceChild("Core",
                    CubeListBuilder.create().texOffs(0, 0).mirror().addBox(-1.5F, -4.0F, -1.5F, 3.0F, 8.0F, 3.0F),
                    PartPose.ZERO);
        } else {
            root.addOrReplaceChild("Top",
                    CubeListBuilder.create().texOffs(20, 16).mirror().addBox(-4.0F, -8.0F, -4.0F, 8.0F, 4.0F, 8.0F),
                    PartPose.ZERO);
            root.addOrReplaceChild("Bottom",
                    CubeListBuilder.create().texOffs(20, 16).mirror().addBox(-4.0F, 4.0F, -4.0F, 8.0F, 4.0F, 8.0F),
                    PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, 64, 32).bakeRoot();
    }

    @Override
    public void render(AlchemyMachineEntity entity, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light, int overlay) {
        poseStack.pushPose();
        // Moves to the block centre so every rotation that follows pivots there.
        poseStack.translate(0.5D, 0.5D, 0.5D);
        if (!entity.state.crystalizer) {
            VertexConsumer out = buffers.getBuffer(RenderType.entityCutout(
                    AlchemyContent.id("textures/models/centrifuge.png")));
            FIXED.render(poseStack, out, light, overlay);
            // Only the spinning half is rotated, and only after the fixed half has been drawn.
            poseStack.mulPose(Axis.YP.rotationDegrees(entity.state.rotation));
            SPIN.render(poseStack, out, light, overlay);
        } else {
            // North takes no rotation; every other facing rotates the model so its front follows
            // the direction stored at placement.
            switch (entity.state.facing) {
                case DOWN -> poseStack.mulPose(Axis.XN.rotationDegrees(90.0F));
                case UP -> poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
                case SOUTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                case WEST -> poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
                case EAST -> poseStack.mulPose(Axis.YN.rotationDegrees(90.0F));
                default -> {
                }
            }
            // Shifts half a block along the rotated negative z axis before the body and crystals
            // are drawn.
            poseStack.translate(0.0D, 0.0D, -0.5D);
            CRYSTALIZER.renderAll(RenderType.entityCutout(
                    AlchemyContent.id("textures/models/crystalizer.png")), poseStack, buffers, light, overlay, -1);
            // Packs the state's float channels into an opaque ARGB colour, capping each channel at
            // 255; for example, cr 1.2 gives 306, which is capped to 255.
            int color = 0xFF000000
                    | Math.min(255, (int) (entity.state.cr * 255.0F)) << 16
                    | Math.min(255, (int) (entity.state.cg * 255.0F)) << 8
                    | Math.min(255, (int) (entity.state.cb * 255.0F));
            // Four crystals, each turned a further 90 degrees about z, scaled to 0.75 and moved
            // 0.34 sideways and 1.2125 forward. Each is then spun by rotation plus speed times
            // partialTick, so it moves smoothly between ticks.
            for (int index = 0; index < 4; index++) {
                poseStack.pushPose();
                poseStack.scale(0.75F, 0.75F, 0.75F);
                poseStack.mulPose(Axis.ZP.rotationDegrees(90 * index));
                poseStack.translate(0.34D, 0.0D, 1.2125D);
                poseStack.mulPose(Axis.ZP.rotationDegrees(entity.state.rotation + entity.state.speed * partialTick));
                // Uses the local player's tick count as a clock, or 0 when there is no player.
                int ticks = Minecraft.getInstance().player == null
                        ? 0
                        : Minecraft.getInstance().player.tickCount;
                // Pulses the light value passed to the crystal. The sine factor ranges from 0.90
                // to 1.00, so the light stays between 185 and 200, and each crystal's phase is
                // shifted by 10 ticks.
                int bright = 50 + (int) (150.0F * ((float) Math.sin((ticks + partialTick + index * 10) / 2.0F) * 0.05F + 0.95F));
                RELAY.render("Crystal", AlchemyContent.id("textures/models/vis_relay.png"),
                        poseStack, buffers, bright, overlay, color);
                poseStack.popPose();
            }
        }
        poseStack.popPose();
    }
}
