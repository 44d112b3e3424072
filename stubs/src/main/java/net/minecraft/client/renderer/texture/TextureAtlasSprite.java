// Stand-in for net.minecraft.client.renderer.texture.TextureAtlasSprite (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite on an atlas: its name and its UV rectangle. */
public class TextureAtlasSprite {
    public final ResourceLocation atlasLocation;
    public final SpriteContents contents;
    public final int x;
    public final int y;
    public final float u0;
    public final float u1;
    public final float v0;
    public final float v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight,
            int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    /** A sprite that covers its whole atlas. */
    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name) {
        this(atlasLocation, new SpriteContents(name, 16, 16), 16, 16, 0, 0);
    }

    public SpriteContents contents() {
        return contents;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** The U at a fraction (0 to 1) across the sprite. */
    public float getU(float fraction) {
        return u0 + (u1 - u0) * fraction;
    }

    /** The V at a fraction (0 to 1) down the sprite. */
    public float getV(float fraction) {
        return v0 + (v1 - v0) * fraction;
    }

    public float getUOffset(float u) {
        return (u - u0) / (u1 - u0);
    }

    public float getVOffset(float v) {
        return (v - v0) / (v1 - v0);
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{contents='" + contents + "', u0=" + u0 + ", u1=" + u1 + ", v0=" + v0 + ", v1=" + v1 + "}";
    }
}
