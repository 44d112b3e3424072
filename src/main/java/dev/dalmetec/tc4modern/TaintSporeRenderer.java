/*
 * Draws taint spores with ModelTaintSpore, sized from the entity's display size with a slow
 * breathing pulse. Lighting depends on type: plain spores always render at full block and sky
 * light, while swarmer spores sample the light at a point two thirds up their bounding box.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;

import thaumcraft.client.renderers.models.entities.ModelTaintSpore;
import thaumcraft.common.entities.monster.EntityTaintSpore;
import thaumcraft.common.entities.monster.EntityTaintSporeSwarmer;

public final class TaintSporeRenderer extends MobRenderer<EntityTaintSpore, ModelTaintSpore> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("tc4modern",
            "textures/models/taint_spore.png");

    public TaintSporeRenderer(EntityRendererProvider.Context context) {
        super(context, new ModelTaintSpore(ModelTaintSpore.layer().bakeRoot()), 0.25F);
    }

    @Override
    public ResourceLocation getTextureLocation(EntityTaintSpore entity) {
        return TEXTURE;
    }

    @Override
    protected void scale(EntityTaintSpore entity, PoseStack pose, float partialTick) {
        float size = entity.displaySize;
        // While displaySize is below the target size, up to 0.02 is added for the partial tick to
        // smooth growth, e.g. 1.0 at partialTick 0.5 renders as 1.01.
        if (size < entity.getSporeSize()) size += 0.02F * partialTick;
        // The pulse has amplitude 0.025 and, at 0.075 radians per tick, repeats about every 84
        // ticks.
        float pulse = 0.025F * Mth.sin(entity.tickCount * 0.075F);
        // Negative factors mirror the model on every axis, and the pulse has opposite signs so
        // height grows while width and depth shrink, e.g. size 1 at zero pulse scales by -0.12 on
        // each axis.
        pose.scale(-0.12F * size - pulse, -0.12F * size + pulse, -0.12F * size - pulse);
    }

    @Override
    protected float getFlipDegrees(EntityTaintSpore entity) {
        // A flip of 0 keeps a dying spore upright.
        return 0F;
    }

    private BlockPos lightPos(EntityTaintSpore entity) {
        // Samples light two thirds of the way up the bounding box rather than at the feet position
        // passed to the light methods.
        return BlockPos.containing(entity.getX(), entity.getBoundingBox().minY + entity.getBbHeight() * 0.66, entity.getZ());
    }

    @Override
    protected int getBlockLightLevel(EntityTaintSpore entity, BlockPos pos) {
        // 15 is the maximum light level, so non-swarmer spores never look darkened.
        return entity instanceof EntityTaintSporeSwarmer ? entity.level().getBrightness(LightLayer.BLOCK, lightPos(entity)) : 15;
    }

    @Override
    protected int getSkyLightLevel(EntityTaintSpore entity, BlockPos pos) {
        return entity instanceof EntityTaintSporeSwarmer ? entity.level().getBrightness(LightLayer.SKY, lightPos(entity)) : 15;
    }
}
