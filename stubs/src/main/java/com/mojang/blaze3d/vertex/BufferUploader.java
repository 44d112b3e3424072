// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (blaze3d): not the real class; only what tc4modern calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** Meshes handed over for drawing so far (nothing is drawn). */
    public static int drawn;

    public static void drawWithShader(MeshData mesh) {
        drawn++;
        mesh.close();
    }

    public static void draw(MeshData mesh) {
        drawWithShader(mesh);
    }
}
