// Stand-in for net.minecraft.client.resources.DefaultPlayerSkin (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    public static final ResourceLocation DEFAULT_TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public static ResourceLocation getDefaultTexture() {
        return DEFAULT_TEXTURE;
    }
}
