/*
 * Draws the eldritch crystal block entity, on the client only, using two named parts of one OBJ
 * model. Each frame the renderer moves to the block centre and turns the model to face FACING. It
 * then steps back half a block and adds a quarter-turn roll chosen from the entity's hash. It
 * draws the "Base" part with cutout rendering, then the "Crystal" part translucently with a light
 * value that pulses over time.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OuterCrystalClient {
    static final ObjParts MODEL = new ObjParts(AlchemyContent.id("models/vcrystal.obj"));

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(OuterCrystal.TYPE.get(), context -> new BlockEntityRenderer<OuterCrystal.Crystal>() {
            @Override
            public void render(OuterCrystal.Crystal crystal, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
                pose.pushPose();
                // Rotations pivot around the block centre because of this translate.
                pose.translate(0.5, 0.5, 0.5);
                switch (crystal.getBlockState().getValue(BlockStateProperties.FACING)) {
                    case DOWN -> pose.mulPose(Axis.XP.rotationDegrees(90F));
                    case UP -> pose.mulPose(Axis.XP.rotationDegrees(-90F));
                    case NORTH -> pose.mulPose(Axis.YP.rotationDegrees(180F));
                    // SOUTH needs no rotation, because the model already points that way.
                    case SOUTH -> {
                    }
                    case WEST -> pose.mulPose(Axis.YP.rotationDegrees(-90F));
                    case EAST -> pose.mulPose(Axis.YP.rotationDegrees(90F));
                }
                // This is applied after the rotation, so the half-block step moves along the
                // rotated axis toward the face the crystal sits on.
                pose.translate(0, 0, -0.5);
                // Java's % keeps the sign of the hash, so the roll can be -270 to 270 degrees. A
                // hash of -5 gives -1, a -90 degree turn.
                pose.mulPose(Axis.ZP.rotationDegrees(90 * (crystal.hashCode() % 4)));
                MODEL.render("Base", RenderType.entityCutoutNoCull(AlchemyContent.id("textures/blocks/crust.png")), pose, buffers,
                        light, overlay, 0xffffffff);
                var player = Minecraft.getInstance().player;
                // With no local player the tick stays at 0, so the pulse does not move.
                var tick = player == null ? 0 : player.tickCount;
                // The scale swings between 0.85 and 1.0, with a period of 12π ticks, about 38.
                var scale = (float) Math.sin(tick / 6F) * 0.075F + 0.925F;
                MODEL.render("Crystal", RenderType.entityTranslucent(AlchemyContent.id("textures/models/vcrystal.png")), pose, buffers,
                        (int) (0xd2 * scale), overlay, 0xb3ffffff);
                // Pops the pose pushed at the start, so the transforms do not leak into other
                // renderers.
                pose.popPose();
            }
        });
    }
}
