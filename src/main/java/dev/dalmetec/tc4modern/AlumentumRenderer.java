/*
 * Entity renderer for EntityAlumentum that adds no drawing of its own to EntityRenderer, apart
 * from a small shadow and a texture lookup.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

import thaumcraft.common.entities.projectile.EntityAlumentum;

public final class AlumentumRenderer extends EntityRenderer<EntityAlumentum> {
    public AlumentumRenderer(EntityRendererProvider.Context context) { super(context); shadowRadius = 0.1F; }

    @Override
    public ResourceLocation getTextureLocation(EntityAlumentum entity) {
        // Returns the default player skin; nothing in this class draws with it.
        return DefaultPlayerSkin.getDefaultTexture();
    }
}
