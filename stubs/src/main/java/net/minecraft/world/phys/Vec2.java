// Stand-in for net.minecraft.world.phys.Vec2 (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.phys;

/** A pair of floats, used for rotations (x = pitch, y = yaw). */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);

    public float x;
    public float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
