/*
 * Draws the thaumic slime with the vanilla slime model, its outer layer and a fixed texture. The
 * scale comes from the square root of the slime size and the squish interpolated for the current
 * frame.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.SlimeOuterLayer;
import net.minecraft.resources.ResourceLocation;

import thaumcraft.common.entities.monster.EntityThaumicSlime;

public final class ThaumicSlimeRenderer extends MobRenderer<EntityThaumicSlime, SlimeModel<EntityThaumicSlime>>
{
   public ThaumicSlimeRenderer(EntityRendererProvider.Context context)
   {
      // 0.25 is the shadow radius.
      super(context, new SlimeModel<>(context.bakeLayer(ModelLayers.SLIME)), 0.25F);
      addLayer(new SlimeOuterLayer<>(this, context.getModelSet()));
   }

   @Override
   public ResourceLocation getTextureLocation(EntityThaumicSlime entity)
   {
      return ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/models/tslime.png");
   }

   @Override
   protected void scale(EntityThaumicSlime entity, PoseStack poses, float partial)
   {
      // The square root softens growth: size 4 gives a base scale of 2.
      float size = (float) Math.sqrt(entity.getSlimeSize());
      // Squish is interpolated by the partial tick and damped by size; at scale 2 it is divided by
      // 1.5.
      float amount = (entity.previousSquish + (entity.squish - entity.previousSquish) * partial) / (size * 0.25F + 1.0F);
      float inverse = 1.0F / (amount + 1.0F);
      // Squish stretches height and narrows width; an amount of 0.5 gives inverse 0.667, so scale
      // 2 becomes about 1.43 wide and 3.1 tall.
      poses.scale(inverse * size + 0.1F, size / inverse + 0.1F, inverse * size + 0.1F);
   }
}
