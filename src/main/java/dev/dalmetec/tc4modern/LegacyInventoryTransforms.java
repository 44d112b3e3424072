/*
 * Positions a helper model for inventory drawing: moves to the block centre, scales by 0.625 with
 * Y and Z flipped, then rotates.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

final class LegacyInventoryTransforms
{
    static void helper(PoseStack pose)
    {
        pose.translate(0.5F, 0.5F, 0.5F);
        pose.scale(0.625F, -0.625F, -0.625F);
        pose.mulPose(Axis.XP.rotationDegrees(210F));
        pose.mulPose(Axis.YP.rotationDegrees(45F));
        pose.mulPose(Axis.YP.rotationDegrees(-90F));
    }
}
