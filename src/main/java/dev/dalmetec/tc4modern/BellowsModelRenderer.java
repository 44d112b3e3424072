/*
 * Draws a bellows model whose plank pieces and leather bag are taken once from BellowsGeometry and
 * posed by two inputs: an inflation amount and an orientation code. The translucent bellows
 * texture is used for every part. Transforms are nested on the pose stack. The outer push turns
 * the whole model toward its orientation, and inner pushes scale the bag and slide the top and
 * bottom boards apart as inflation grows.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import thaumcraft.client.renderers.models.BellowsGeometry;

public final class BellowsModelRenderer {
   private final ModelPart planks;
   private final ModelPart bag;

   public void render(float inflation, int orientation, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
      VertexConsumer vertices = buffers.getBuffer(RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/models/bellows.png")));
      // Board spread grows linearly with inflation and never collapses to zero. For example,
      // inflation 0 gives 0.125, 0.5 gives 0.5625, and 1 gives 1.0.
      float tscale = 0.125F + inflation * 0.875F;
      poses.pushPose();
      poses.translate(0.5D, -0.5D, 0.5D);
      // Only codes 0, 1, 2, 4 and 5 turn the model. Code 3 and any other value keep the default
      // facing.
      switch(orientation) {
      case 0:
         poses.translate(0.0F, 1.0F, -1.0F);
         poses.mulPose(Axis.XP.rotationDegrees(90.0F));
         break;
      case 1:
         poses.translate(0.0F, 1.0F, 1.0F);
         poses.mulPose(Axis.XP.rotationDegrees(270.0F));
         break;
      case 2:
         poses.mulPose(Axis.YP.rotationDegrees(180.0F));
         break;
      case 4:
         poses.mulPose(Axis.YP.rotationDegrees(270.0F));
         break;
      case 5:
         poses.mulPose(Axis.YP.rotationDegrees(90.0F));
      }

      poses.translate(0.0F, 1.0F, 0.0F);
      poses.pushPose();
      // Inflation also sets the bag's vertical scale, with 0.1 added so that it keeps some height
      // when flat: inflation 0 gives 0.05 and 1 gives 0.55.
      poses.scale(0.5F, (inflation + 0.1F) / 2.0F, 0.5F);
      this.bag.render(poses, vertices, light, overlay);
      poses.popPose();
      poses.translate(0.0F, -1.0F, 0.0F);
      poses.pushPose();
      // The top board's offset is 0.5 - tscale/2. It is 0 when fully inflated, and at inflation 0
      // it is 0.4375. The bottom board moves by the same amount in the opposite direction.
      poses.translate(0.0F, -tscale / 2.0F + 0.5F, 0.0F);
      this.planks.getChild("top").render(poses, vertices, light, overlay);
      poses.popPose();
      poses.pushPose();
      poses.translate(0.0F, tscale / 2.0F - 0.5F, 0.0F);
      this.planks.getChild("bottom").render(poses, vertices, light, overlay);
      poses.popPose();
      this.planks.getChild("middle").render(poses, vertices, light, overlay);
      this.planks.getChild("nozzle").render(poses, vertices, light, overlay);
      poses.popPose();
   }

   public BellowsModelRenderer() {
      this.planks = BellowsGeometry.planks();
      this.bag = BellowsGeometry.bag();
   }
}
