// Stand-in for net.minecraft.client.renderer.texture.TextureManager (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

/** Textures by location; the two atlases are there from the start, others are registered or made on first use. */
public class TextureManager implements AutoCloseable {
    public final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public TextureManager() {
        register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS));
        register(TextureAtlas.LOCATION_PARTICLES, new TextureAtlas(TextureAtlas.LOCATION_PARTICLES));
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        // Makes an empty texture on a miss; the game's class loads the image at that location.
        return byPath.computeIfAbsent(location, l -> new AbstractTexture() {
        });
    }

    public AbstractTexture getTexture(ResourceLocation location, AbstractTexture fallback) {
        return byPath.getOrDefault(location, fallback);
    }

    public void bindForSetup(ResourceLocation location) {
        // Binds nothing here; only makes the texture if missing.
        getTexture(location);
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
