// Stand-in for net.minecraft.client.renderer.texture.TextureAtlas (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

/**
 * A sprite atlas. Nothing is stitched: every sprite asked for exists, keeps its name and covers the whole atlas
 * (UVs 0 to 1).
 */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    public static final ResourceLocation MISSING_TEXTURE = ResourceLocation.withDefaultNamespace("missingno");

    public final ResourceLocation location;
    public final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return texturesByName.computeIfAbsent(name, n -> new TextureAtlasSprite(location, n));
    }

    public int getWidth() {
        return 16;
    }

    public int getHeight() {
        return 16;
    }
}
