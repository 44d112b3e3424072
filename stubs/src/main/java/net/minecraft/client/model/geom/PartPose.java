// Stand-in for net.minecraft.client.model.geom.PartPose (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.model.geom;

/** A part's offset from its parent and its rotation (radians). */
public class PartPose {
    public static final PartPose ZERO = offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    public final float x;
    public final float y;
    public final float z;
    public final float xRot;
    public final float yRot;
    public final float zRot;

    public PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public static PartPose offset(float x, float y, float z) {
        return offsetAndRotation(x, y, z, 0.0F, 0.0F, 0.0F);
    }

    public static PartPose rotation(float xRot, float yRot, float zRot) {
        return offsetAndRotation(0.0F, 0.0F, 0.0F, xRot, yRot, zRot);
    }

    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartPose p && p.x == x && p.y == y && p.z == z && p.xRot == xRot && p.yRot == yRot
                && p.zRot == zRot;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(x, y, z, xRot, yRot, zRot);
    }

    @Override
    public String toString() {
        return "PartPose[" + x + ", " + y + ", " + z + ", rot " + xRot + ", " + yRot + ", " + zRot + "]";
    }
}
