// Stand-in for net.minecraft.client.resources.model.Material (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** A texture on an atlas, named by atlas and sprite. */
public class Material {
    public final ResourceLocation atlasLocation;
    public final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public ResourceLocation texture() {
        return texture;
    }

    public TextureAtlasSprite sprite() {
        // A new atlas each call gives a new whole-atlas sprite each time; the game's class uses
        // the loaded atlas.
        return new TextureAtlas(atlasLocation).getSprite(texture);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Material m && atlasLocation.equals(m.atlasLocation) && texture.equals(m.texture);
    }

    @Override
    public int hashCode() {
        return 31 * atlasLocation.hashCode() + texture.hashCode();
    }

    @Override
    public String toString() {
        return "Material{atlasLocation=" + atlasLocation + ", texture=" + texture + "}";
    }
}
