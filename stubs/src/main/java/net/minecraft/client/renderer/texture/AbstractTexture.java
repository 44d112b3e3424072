// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.texture;

/** A texture known to the texture manager; no GPU object behind it. */
public abstract class AbstractTexture implements AutoCloseable {
    public boolean blur;
    public boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        return System.identityHashCode(this);
    }

    public void bind() {
    }

    @Override
    public void close() {
    }
}
