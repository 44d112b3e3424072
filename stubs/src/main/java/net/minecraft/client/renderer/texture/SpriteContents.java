// Stand-in for net.minecraft.client.renderer.texture.SpriteContents (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite's name and size. */
public class SpriteContents implements AutoCloseable {
    public final ResourceLocation name;
    public final int width;
    public final int height;

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public String toString() {
        // frameCount is always 1 here; the game's class prints its real frame count.
        return "SpriteContents{name=" + name + ", frameCount=1, height=" + height + ", width=" + width + "}";
    }

    @Override
    public void close() {
    }
}
