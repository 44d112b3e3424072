// Stand-in for com.mojang.blaze3d.vertex.Tesselator (blaze3d): not the real class; only what tc4modern calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(mode, format);
    }

    public void clear() {
    }
}
