/*
 * Draws node device items with the same NodeDeviceVisuals used for placed blocks, picking the look
 * by which item the stack is.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class NodeDeviceItemRenderer extends BlockEntityWithoutLevelRenderer {
   private final NodeDeviceVisuals model = new NodeDeviceVisuals();

   public NodeDeviceItemRenderer() {
      // Reads Minecraft's block entity dispatcher and entity models, so it can only be built once
      // the client instance exists.
      super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
   }

   public void renderByItem(
      ItemStack stack,
      ItemDisplayContext context,
      PoseStack poses,
      MultiBufferSource buffers,
      int light,
      int overlay
   ) {
      // The first flag is true only for the converter item, and status is 2 only for the advanced
      // stabilizer, else 0. Count and clock stay at 0, and the trailing true selects the
      // nine-argument render.
      this.model.render(
         stack.is((Item)TC4Modern.NODE_CONVERTER_ITEM.get()),
         0,
         stack.is((Item)TC4Modern.NODE_STABILIZER_ADV_ITEM.get()) ? 2 : 0,
         0.0F,
         poses,
         buffers,
         light,
         overlay,
         true
      );
   }

}
