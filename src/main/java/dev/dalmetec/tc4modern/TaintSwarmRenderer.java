/*
 * Renderer for the taint swarm entity that draws nothing and casts no shadow. Because render does
 * not call the superclass, no name tag is drawn either.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

import thaumcraft.common.entities.monster.EntityTaintSwarm;

public final class TaintSwarmRenderer extends EntityRenderer<EntityTaintSwarm> {
    public TaintSwarmRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius disables the shadow, which would otherwise be drawn apart from render.
        shadowRadius = 0F;
    }

    @Override
    public void render(EntityTaintSwarm entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int packedLight) {
        // The swarm entity itself draws nothing.
    }

    @Override
    public ResourceLocation getTextureLocation(EntityTaintSwarm entity) {
        // Returns the block atlas only so a texture is always available; render itself binds
        // nothing.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
