/*
 * Renders the converter block entity through a NodeDeviceVisuals model. It passes the tile's
 * converter count and status, and uses the local player's tick count as the animation clock.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public final class NodeConverterRenderer implements BlockEntityRenderer<NodeConverterEntity> {
   /**
    * One model instance per renderer, reused for every tile.
    */
   private final NodeDeviceVisuals model = new NodeDeviceVisuals();

   /**
    * The context is not used.
    */
   public NodeConverterRenderer(BlockEntityRendererProvider.Context context) {
   }

   @Override
   public void render(
      NodeConverterEntity tile,
      float partial,
      PoseStack poses,
      MultiBufferSource buffers,
      int light,
      int overlay
   ) {
      // Whole ticks only, since partial is not added; without a player the clock is 0.
      LocalPlayer player = Minecraft.getInstance().player;
      this.model.render(
         true,
         tile.converter.count,
         tile.converter.status,
         player == null ? 0.0F : player.tickCount,
         poses,
         buffers,
         light,
         overlay
      );
   }

}
