/*
 * Renders the taint spider with the standard spider model baked from the TaintSpiderGeometry layer
 * and a fixed body texture. An added eyes layer draws a separate eye texture with RenderType.eyes,
 * so the eyes show at full brightness in the dark.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

import thaumcraft.client.renderers.models.entities.TaintSpiderGeometry;
import thaumcraft.common.entities.monster.EntityTaintSpider;

public final class TaintSpiderRenderer extends MobRenderer<EntityTaintSpider, SpiderModel<EntityTaintSpider>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("tc4modern",
            "textures/models/taint_spider.png");

    public TaintSpiderRenderer(EntityRendererProvider.Context context) {
        // 0.5F is the shadow radius.
        super(context, new SpiderModel<>(TaintSpiderGeometry.layer().bakeRoot()), 0.5F);
        addLayer(new EyesLayer<>(this) {
            @Override
            public RenderType renderType() {
                return RenderType.eyes(ResourceLocation.fromNamespaceAndPath("tc4modern",
                        "textures/models/taint_spider_eyes.png"));
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(EntityTaintSpider entity) {
        return TEXTURE;
    }

    @Override
    protected void scale(EntityTaintSpider entity, PoseStack pose, float partialTick) {
        // Shrinks the model to 0.4 wide and deep and 0.5 tall, so it comes out slightly taller
        // than it is wide.
        pose.scale(0.4F, 0.5F, 0.4F);
    }

    @Override
    protected float getFlipDegrees(EntityTaintSpider entity) {
        // When dying, the body tips a full 180 degrees onto its back instead of the default 90.
        return 180.0F;
    }
}
