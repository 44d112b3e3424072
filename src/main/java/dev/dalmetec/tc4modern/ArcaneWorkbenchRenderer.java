/*
 * Draws the wand from a workbench's wand slot floating above the block, bobbing and swaying
 * gently. Nothing is drawn unless slot 9 holds a wand. A staff is lifted further and scaled
 * slightly smaller.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class ArcaneWorkbenchRenderer implements BlockEntityRenderer<ArcaneWorkbenchEntity> {

    public ArcaneWorkbenchRenderer(BlockEntityRendererProvider.Context context) {
    }

    public void render(ArcaneWorkbenchEntity machine, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        ItemStack wand = machine.inventory.getItem(9);
        if (!WandData.isWand(wand)) return;
        boolean staff = WandParts.isStaff(wand);
        pose.pushPose();
        // Time is game time within a day plus partial ticks, offset by the block position modulo
        // 97 so neighbouring workbenches animate out of step. With no level, time stays at zero
        // and the pose is static.
        float time = machine.getLevel() == null ? 0.0F
                : (float) (machine.getLevel().getGameTime() % 24000L) + partial
                  + (float) (machine.getBlockPos().asLong() % 97L);
        // Bobs up and down by up to 0.03 blocks around a height just above the top face.
        pose.translate(0.5D, 1.1325D + 0.03F * Mth.sin(time * 0.08F), 0.5D);
        pose.mulPose(Axis.YP.rotationDegrees(4.0F * Mth.sin(time * 0.031F)));
        pose.mulPose(Axis.XP.rotationDegrees(3.0F * Mth.sin(time * 0.047F)));
        pose.translate(-0.5D, 0.0D, -0.5D);
        pose.translate(0.65D, 0.0D, 0.25D);
        pose.mulPose(Axis.XP.rotationDegrees(90.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(20.0F + 2.5F * Mth.sin(time * 0.055F)));
        pose.scale(0.5F, 0.5F, 0.5F);
        if (staff) {
            pose.translate(0.0F, 2.0F, 0.0F);
            pose.scale(0.9F, 0.9F, 0.9F);
        } else pose.translate(0.0F, 1.0F, 0.0F);
        // A final half turn about X is applied before the pose goes to WandRenderer.
        pose.mulPose(Axis.XP.rotationDegrees(180.0F));
        WandRenderer.renderModel(wand, pose, buffers, light, overlay);
        pose.popPose();
    }
}
