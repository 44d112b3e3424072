// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (blaze3d): not the real class; only what tc4modern calls.
package com.mojang.blaze3d.pipeline;

/** A frame buffer: only its size. */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;

    public RenderTarget(int width, int height) {
        resize(width, height, false);
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
    }

    public void bindWrite(boolean setViewport) {
    }
}
