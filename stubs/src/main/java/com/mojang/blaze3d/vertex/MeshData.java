// Stand-in for com.mojang.blaze3d.vertex.MeshData (blaze3d): not the real class; only what tc4modern calls.
package com.mojang.blaze3d.vertex;

/** A built mesh: its format and vertex count. */
public class MeshData implements AutoCloseable {
    public final VertexFormat.Mode mode;
    public final VertexFormat format;
    public final int vertexCount;

    public MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
        this.mode = mode;
        this.format = format;
        this.vertexCount = vertexCount;
    }

    @Override
    public void close() {
    }
}
