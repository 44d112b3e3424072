// Stand-in for net.minecraft.client.renderer.culling.Frustum (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** The view volume: boxes are tested against the projection times model-view matrix, relative to the camera. */
public class Frustum {
    public final FrustumIntersection intersection = new FrustumIntersection();
    public final Matrix4f matrix = new Matrix4f();
    public double camX;
    public double camY;
    public double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        projection.mul(frustum, matrix);
        intersection.set(matrix);
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    /** NeoForge: infinite boxes are always visible (the plane test fails on them at some camera angles). */
    public boolean isVisible(AABB box) {
        if (box.isInfinite()) {
            return true;
        }
        return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
