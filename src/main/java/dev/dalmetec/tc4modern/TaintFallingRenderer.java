/*
 * Draws the falling taint entity as the block state it carries, using the game's block renderer at
 * the entity's position. When the entity carries no state, only the base renderer's drawing
 * remains. The block is drawn inside its own pushed pose, so its offset does not reach the base
 * render call that follows.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import thaumcraft.common.entities.EntityFallingTaint;

/** Draws falling taint as the block it carries, like a falling block; registered by {@link ClientMenus}. */
public final class TaintFallingRenderer extends EntityRenderer<EntityFallingTaint> {
    public TaintFallingRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A shadow half a block in radius, matching the block's footprint.
        shadowRadius = 0.5F;
    }

    @Override
    public void render(EntityFallingTaint entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        BlockState state = entity.getBlockState();
        if (state != null) {
            // The push and pop keep the half-block shift out of the pose that super.render
            // receives.
            pose.pushPose();
            // The entity stands at the bottom centre of the block it carries.
            pose.translate(-0.5F, 0.0F, -0.5F);
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state, pose, buffers, light,
                    OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
            pose.popPose();
        }
        super.render(entity, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(EntityFallingTaint entity) {
        // Names the block atlas, the sheet the block models are drawn from.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
