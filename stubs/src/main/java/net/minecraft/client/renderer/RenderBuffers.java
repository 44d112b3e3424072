// Stand-in for net.minecraft.client.renderer.RenderBuffers (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    public final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    public final MultiBufferSource.BufferSource crumblingBufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public MultiBufferSource.BufferSource crumblingBufferSource() {
        return crumblingBufferSource;
    }
}
