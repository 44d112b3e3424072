/*
 * Block-entity renderer for bellows that builds one BellowsModelRenderer and passes it the tile's
 * current inflation and orientation each frame.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public final class BellowsRenderer implements BlockEntityRenderer<BellowsEntity> {
   private final BellowsModelRenderer model;

   public BellowsRenderer(BlockEntityRendererProvider.Context context) {
      this.model = new BellowsModelRenderer();
   }

   public void render(BellowsEntity tile, float partialTick, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
      // Inflation is read exactly as stored on the tile, with no interpolation over partialTick.
      this.model.render(tile.bellows.inflation, tile.bellows.orientation, poses, buffers, light, overlay);
   }
}
